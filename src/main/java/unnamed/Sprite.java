package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 *  Sprite descriptor.<br>
 *  <br>
 *  <b>X Position: </b>public int posX;<br>
 *  <b>Y Position: </b>public int posY;<br>
 */
public final class Sprite implements Disposable
{
  /** Position. */
  public int posX = 0, posY = 0;

  /** Current animation. [private] */
  private int animId = 0;
  /** Current direction. [private] */
  private int direction = 1; // 1 draws the sheet as it is, -1 mirrors it.
  /** Bounds rectangle's anchor point (quite the pivot). [private] */
  private int anchorX, anchorY;
  /** Whether the sprite is rendered/visible or not. [private] */
  private boolean visible = true;
  /** Frame indices of the current animation. [public] */
  public int[] frameSequence;
  /**
   *       Index of current frame.<br>
   *       [private]
   */
  private int sequenceIndex = 0;
  /**
   *       Duration of the frames of each animation.<br>
   *       [private]
   */
  private int[] frameDurations;
  /** Used while adding frames. [private] */
  private Vector pendingFrames = new Vector();
  /** Used while adding frames. [private] */
  private Vector pendingDurations = new Vector();
  /** Frames sequences, 1 for each animation. New sequence is added using {@code addAnimation} method. */
  private int[][] frameSequences;
  /**
   *       Current frame.<br>
   *       {@code currentFrame = frameSequence[sequenceIndex]}.
   */
  private int currentFrame = 0;
  /** Draw transform derived from the direction. [private] */
  private int transform = 0;

  private boolean sameDirection;
  private int cameraX, cameraY;
  private int drawTransform;
  private int frameX, frameY, frameW, frameH,
              srcX, srcY;

  /**
   *  Constructor. Reuses the sheet cached under the same name, or loads and caches it.
   *  @param  canvas  Reference to the game canvas.
   *  @param  sheet  Name of the sprite sheet.
   */
  public Sprite(GameScreen canvas, String sheet,
                int tileRows, int tileSize,
                int anchorX, int anchorY, int animCount,
                int frameProcessor)
  {
    Object data = null;

    if(canvas.imageCache.containsKey(sheet)) {
      data = canvas.imageCache.get(sheet);
    }

    // A cache miss leaves data null, so the cast yields null and the sheet is loaded below.
    spriteData = (SpriteSheet)data;

    if(spriteData == null) {
      spriteData = new SpriteSheet(canvas, sheet);
      // Later Sprites with the same sheet name share this SpriteSheet instance through the canvas
      // cache.
      canvas.imageCache.put(sheet, spriteData);
    }

    // Anchor is half the sheet's frameWidth and frameHeight (100 * v / 200), e.g. 48 gives 24; the
    // constructor's own anchorX/anchorY arguments are not used.
    this.anchorX = 100 * spriteData.frameWidth / 200;
    this.anchorY = 100 * spriteData.frameHeight / 200;
    this.posX = 0;
    this.posY = 0;
  }

  /** Storage for the spritesheet. [public] */
  public SpriteSheet spriteData;

  /**
   *  Adds a frame to this Sprite.
   *  @param  seq  Array with the indices of the frames to be included in the animation.
   *  @param  duration  Time for each frame to be shown.
   *  @param  finish  Whether to finish the initialization or not. If not, you must call {@code buildAnimations} to
   *  finish it. If you don't, there will be a {@code NullPointerException}.
   *  @return Number of the animation just added.
   *  @see  #buildAnimations()
   *  @see  #spriteData
   */
  public final int addAnimation(int[] seq, int duration, boolean finish)
  {
    pendingFrames.addElement(seq);
    pendingDurations.addElement(new Integer(duration));

    // Returned count is 1-based, matching the anim index selectAnimation expects.
    int i = pendingFrames.size();
    if(finish) {
      //If this is the last frame, finish the set up.
      buildAnimations();
    }
    return i;
  }

  private void buildAnimations()
  {
    // Takes every queued animation; must run before selectAnimation, which reads frameSequences.
    frameSequences = new int[pendingFrames.size()][];
    frameDurations = new int[pendingFrames.size()];

    for(int i = 0; i < frameSequences.length; i += 1) {
      frameSequences[i] = (int[])pendingFrames.elementAt(i);
      frameDurations[i] = ((Integer)pendingDurations.elementAt(i)).intValue();
    }

    pendingFrames.removeAllElements();
    pendingDurations.removeAllElements();
    // Nulling the queues means any addAnimation after building throws NullPointerException.
    pendingFrames = null;
    pendingDurations = null;
  }

  /**
   *  Jumps to a given animation frame index. Useful for attacks and other actions that should match an input.
   *  @param  index  new sequence index
   */
  public final void setSequenceIndex(int index)
  {
    this.sequenceIndex = index;
    // No range check: index must be within frameSequence, which must already be selected.
    this.currentFrame  = this.frameSequence[this.sequenceIndex];
  }

  /**
   *  Set the current animation frames set. Restarts the frame counters unless both the animation and the
   *  given direction are the same as the current ones. A direction of 0 keeps the current direction and
   *  always restarts the counters.<br>
   *  <br>
   *  @param  anim  Index of the new animation to be used, starting at 1.
   *  @param  dir  New direction, or 0 to keep the current one.
   *  @return Number of frames in the animation.
   */
  public final int selectAnimation(int anim, int dir)
  {
    this.sameDirection = false;

    if(dir != 0) {
      // A direction of 0 leaves sameDirection false, so the counters always restart.
      this.sameDirection = direction == dir;
      direction = dir;
      //Flip the rectangle to the given direction and display the proper sprite.
      transform = 1 - dir;
    }

    if(animId != anim || !sameDirection) {
      animId = anim;
      // An out-of-range anim still updates animId but keeps the old sequence; the return line
      // below then throws.
      if(anim <= frameSequences.length) {
        frameSequence = frameSequences[anim - 1];
        sequenceIndex = 0;

        currentFrame = frameSequence[sequenceIndex];
      }
    }

    return frameSequences[anim - 1].length;
  }

  /**
   *  Renders the sprite.
   *  @param  g  {@code Graphics} object
   *  @return Whether the sprite was rendered or not.
   */
  public final boolean draw(GameScreen canvas, Graphics g)
  {
    if(spriteData.frames != null) {
      cameraX = 0;
      cameraY = 0;

      if(canvas.layout != null) {
        cameraX = canvas.layout.prevScrollX;
        cameraY = canvas.layout.prevScrollY;
      }

      drawTransform = 0;
      // A negative frame keeps transform 0, though the frames lookup below would still fail on it.
      if(currentFrame >= 0) {
        drawTransform = transform;
      }

      frameX = spriteData.frames[currentFrame][0];
      frameY = spriteData.frames[currentFrame][1];
      frameW = spriteData.frames[currentFrame][2];
      frameH = spriteData.frames[currentFrame][3];

      srcX = spriteData.frames[currentFrame][4];
      srcY = spriteData.frames[currentFrame][5];

      // Mirror if needed.
      if(direction == -1) {
        // Mirrors the frame offset across the sheet's frameWidth, e.g. width 48, x 10, w 20
        // gives 18.
        frameX = (spriteData.frameWidth - spriteData.frames[currentFrame][0]) - (spriteData.frames[currentFrame][2]);
      }

      // Bounds check.
      if(frameSequence != null) {
        if(visible) {
          // Draws only if the frame rectangle overlaps the screen at the last scroll position.
          if((posX - anchorX) + frameX + frameW >= cameraX
            && (posX - anchorX) + frameX <= cameraX + canvas.screenWidth
            && (posY - anchorY) + frameY + frameH >= cameraY
            && (posY - anchorY) + frameY <= cameraY + canvas.screenHeight) {
            g.drawRegion(spriteData.image,
              srcX, srcY, frameW, frameH, drawTransform,
              ((posX - cameraX) - anchorX) + frameX,
              ((posY - cameraY) - anchorY) + frameY, 0);
            return true;
          }
        }
      }
    }

    return false;
  }

  public final void dispose()
  {
    // Disposing the shared sheet also affects other Sprites cached on the same name.
    if(spriteData != null) {
      spriteData.dispose();
    }
    spriteData = null;
  }
}
