/*
 * Runs an intro sequence for two sprites as a state machine in onFrame, with paintSprite drawing
 * what each state needs and onInput acting only in state 3. Sprite 0 stays near the bottom centre.
 * Sprite 1 first appears inside a curtain that opens as curtainY grows (states 0 and 1), then
 * walks in from the left (state 2) and stands to talk through the TextBox speech (state 3). States
 * 4 to 6, which nothing in this class sets, walk it off or play animation 9 and then set
 * screen.gameState. An update check is requested while the curtain opens and is started once, when
 * the curtain moves on.
 */
package unnamed;

import game.GameHost;
import game.MenuScene;
import javax.microedition.lcdui.Graphics;

public final class IntroBug extends SpriteAnimator
{
  /**
   * Stage of the intro, 0 to 6; onFrame moves it from 0 up to 3, and 4, 5 and 6 arrive only
   * through this public field.
   */
  public int state = 0;
  /**
   * Curtain edge position in pixels; it grows by 4 per step in state 0 and by 2 per step in state
   * 1.
   */
  private int curtainY = 0;
  /**
   * frameTime after which state 1 lets the curtain move on.
   */
  private long stageDeadline = 0L;
  public TextBox speech;
  /**
   * Holds the needsUpdate result until startUpdateCheck is called, then is cleared so the check
   * starts at most once.
   */
  private boolean updateCheckPending = false;

  public IntroBug(GameScreen screen, String name, String path, int mode, int extraLength)
  {
    super(screen, name, path, 1, 0);
    this.speech = new TextBox();
    // Starting at half height makes the two curtains in paintSprite overlap by 20 pixels in the
    // middle, so the whole screen starts black.
    this.curtainY = (screen.screenHeight / 2);
  }

  /**
   * Replaces the speech text only while the intro is in state 3; in any other state the call does
   * nothing.
   */
  public final void showMessages(GameScreen screen, String[] lines)
  {
    if (this.state == 3) {
      this.speech.setText(screen, lines, 100, 3000, 7);
      setAnimation(1, 4);
    }
  }

  protected final void onFrame(GameScreen screen, int tick, int sprite, int frame, boolean stepped)
  {
    switch (sprite)
    {
    case 0:
      // Sprite 0 is re-anchored every frame, 5 pixels left of centre and 25 above the bottom.
      setAnimation(sprite, 7);
      this.xs[sprite] = (screen.screenWidth / 2 - 5);
      this.ys[sprite] = (screen.screenHeight - 25);
      break;
    case 1:
      // Advances only on every other tick frame, and stops once the curtain is within 50 pixels of
      // the bottom.
      if ((this.state == 0) && (isDivisible(tick, screen.tickStep << 1)) && (this.curtainY < screen.screenHeight - 50)) {
        // The message and update check run once, on the first frame, because lines stays set
        // afterwards.
        if (this.speech.lines == null) {
          screen.stopUpdates();
          // The check runs between stopUpdates and startUpdates, and its result decides both
          // the text and whether startUpdateCheck is owed later.
          this.updateCheckPending = ((GameHost)screen).needsUpdate(false);
          screen.startUpdates();

          if (this.updateCheckPending) this.speech.setText(screen, new String[] { "First I need to check if application is updated.", "Please accept all connection requests." }, 120, 2000, 7);
          else {
            this.speech.setText(screen, new String[] { "Wake up! Show is about to begin." }, 120, 2000, 7);
          }
        }
        this.curtainY += 4;
      }
      if ((this.state == 0) && (this.curtainY >= screen.screenHeight - 50)) {
        this.state = 1;
        // The pause grows with the message: two lines wait 4000 beyond frameTime, the same 2000
        // per line that was passed to setText.
        this.stageDeadline = (screen.frameTime + this.speech.lines.length * 2000);
      }
      // With a 320 pixel screen, state 0 ends at curtainY 272 (160 plus 28 steps of 4), and this
      // branch then takes 74 steps of 2 to reach 420.
      if ((this.state == 1) && (isDivisible(tick, screen.tickStep << 1)) && (screen.frameTime > this.stageDeadline) && (this.curtainY < screen.screenHeight + 100))
      {
        // The update check is started exactly once, when the curtain starts moving again.
        if (this.updateCheckPending) {
          this.updateCheckPending = false;
          ((GameHost)screen).startUpdateCheck();
        }
        this.curtainY += 2;
      }
      if ((this.state == 1) && (this.curtainY >= screen.screenHeight + 100)) {
        this.state = 2;
        // Sprite 1 restarts 40 pixels left of the screen so that state 2 can walk it in.
        this.xs[sprite] = -40;
        this.ys[sprite] = (screen.screenHeight - 25);
        setAnimation(sprite, 0);
      }
      if (this.state == 2) {
        // Walks one pixel per frame until 60 pixels right of centre, where state 3 keeps it
        // pinned.
        if (this.xs[sprite] < screen.screenWidth / 2 + 60) {
          this.xs[sprite] += 1;
        } else {
          setAnimation(sprite, 3);
          this.state = 3;

          // A forced low detail setting takes priority over the randomly chosen messages.
          if (((MenuScene)screen.loader).detailsForced) {
            this.speech.setText(screen, new String[] { "I have a bad news for you.", "Your mobile phone is not powerful enough.", "So I disabled detail graphics temporarily.", "You can change it from settings section." }, 80, 3000, 7);
          }
          else
          {
            // Cases 1 and 2 also call selectItem on the menu scene, each with its own arguments.
            switch (MathUtil.randomBetween(0, 2)) {
            case 0:
              this.speech.setText(screen, new String[] { "Welcome back again.", "I am a great super hero Bug.", "We will have real fun together.", "What do you want to do now?" }, 80, 3000, 7);

              break;
            case 1:
              this.speech.setText(screen, new String[] { "If you have performance problems.", "You may change quality setting.", "Just view settings on menu." }, 80, 3000, 7);

              ((MenuScene)screen.loader).selectItem(screen, 6, 1);
              break;
            case 2:
              this.speech.setText(screen, new String[] { "This application will be more beautiful.", "We just need your support.", "Please share this application with friends." }, 80, 3000, 7);

              ((MenuScene)screen.loader).selectItem(screen, 4, 2);
            }
          }
        }
      }

      if (this.state == 3) {
        // Because state 3 is set earlier in the same onFrame call, animation 3 is swapped for 4 at
        // once; resetSprite follows once speech reports done.
        if (this.animIndex[sprite] == 3) {
          setAnimation(sprite, 4);
        }
        if ((this.animIndex[sprite] == 4) && (this.speech != null) && (this.speech.isDone())) {
          resetSprite(sprite);
        }
        this.xs[sprite] = (screen.screenWidth / 2 + 60);
        this.ys[sprite] = (screen.screenHeight - 25);
      }

      if (this.state == 4) {
        if (this.animIndex[sprite] != 0) {
          setAnimation(sprite, 0);
        }
        this.ys[sprite] = (screen.screenHeight - 25);
        this.xs[sprite] += 1;
        if (this.xs[sprite] > screen.screenWidth + 50) {
          screen.gameState = 3;
        }
      }
      if (this.state == 5) {
        if (this.animIndex[sprite] != 9) {
          setAnimation(sprite, 9);
        }
        this.xs[sprite] = (screen.screenWidth / 2 + 60);
        this.ys[sprite] = (screen.screenHeight - 25);

        // gameState 5 is set when playState for the sprite reaches 0 while animation 9 is set.
        if (this.playState[sprite] == 0) {
          screen.gameState = 5;
        }
      }

      if (this.state == 6) {
        if (this.animIndex[sprite] != 0) {
          setAnimation(sprite, 0);
        }
        this.ys[sprite] = (screen.screenHeight - 25);
        this.xs[sprite] += 1;
        if (this.xs[sprite] > screen.screenWidth + 50)
          screen.gameState = 5;
      }
      break;
    }
  }

  protected final void onEvent(String event, int index)
  {
  }

  protected final int collisionValue(GameScreen screen, SpriteAnimator other, int tick, int index)
  {
    return 0;
  }

  protected final void onInput(GameScreen screen, KeyState key, int sprite)
  {
    // Only a key press on sprite 1 during state 3 counts, and while speech is unfinished a press
    // only advances the text.
    if ((sprite == 1) && (this.state == 3) && 
      (key.pressed)) {
      if ((this.speech != null) && (!this.speech.isDone())) {
        this.speech.advance(screen);
        return;
      }
      // Animation 8 starts only when playState for the sprite is 0, so a press while it is nonzero
      // does nothing.
      if (this.playState[sprite] == 0) {
        resetSprite(sprite);
        setAnimation(sprite, 8);
      }
    }
  }

  public final void paintSprite(GameScreen screen, Graphics g, int sprite)
  {
    switch (sprite) {
    case 0:
      super.paintSprite(screen, g, sprite);
      break;
    case 1:
      // In states 0 and 1 the sprite's fields are overwritten for drawing: animation 6 sits in a
      // white disc with a black ring at x 60, then animation 5 is drawn twice on the lower curtain
      // edge.
      if (this.state <= 1) {
        this.animIndex[sprite] = 6;
        this.frameCounter[sprite] = 0;
        int offset = 0;
        this.xs[sprite] = 60;
        this.ys[sprite] = this.curtainY;
        g.setColor(0, 0, 0);
        g.fillArc(this.xs[sprite] - 35, this.ys[sprite] - 54, 70, 70, 0, 360);
        g.setColor(255, 255, 255);
        g.fillArc(this.xs[sprite] - 33, this.ys[sprite] - 52, 66, 66, 0, 360);
        super.paintSprite(screen, g, sprite);

        // offset pushes the curtains further apart as state 1 opens: on a 320 pixel screen it is 0
        // at curtainY 272 and 50 at 420.
        if (this.state == 1) {
          offset = (this.curtainY - screen.screenHeight + 50) / 3;
        }

        // black curtains above and below, each with a white edge
        g.setColor(0, 0, 0);
        // Both curtains have height screenHeight - curtainY + 10 - offset; the top one starts at y
        // 0 and the bottom one at curtainY - 10 + offset.
        g.fillRect(0, 0, screen.screenWidth, screen.screenHeight - this.curtainY + 10 - offset);
        g.setColor(255, 255, 255);
        g.fillRect(0, screen.screenHeight - this.curtainY + 8 - offset, screen.screenWidth, 2);
        g.setColor(0, 0, 0);
        g.fillRect(0, this.curtainY - 10 + offset, screen.screenWidth, screen.screenHeight - this.curtainY + 10 - offset);
        g.setColor(255, 255, 255);
        g.fillRect(0, this.curtainY - 10 + offset, screen.screenWidth, 2);
        this.animIndex[sprite] = 5;
        this.frameCounter[sprite] = 0;
        this.xs[sprite] = 20;
        this.ys[sprite] = (this.curtainY + offset);
        super.paintSprite(screen, g, sprite);
        this.xs[sprite] = 100;
        this.ys[sprite] = (this.curtainY + offset);
        super.paintSprite(screen, g, sprite);
        // The opening text shows only in state 1, 60 pixels above the curtain edge.
        if (this.state == 1) this.speech.draw(screen, g, 40, this.curtainY - 60, true); 
      }
      else if (this.state == 2) {
        super.paintSprite(screen, g, sprite);
      } else if (this.state == 3) {
        super.paintSprite(screen, g, sprite);
        // The speech text follows the sprite, drawn 10 pixels left of it and 50 above.
        if (this.speech != null) this.speech.draw(screen, g, this.xs[sprite] - 10, this.ys[sprite] - 50, true);  
      }
      else if ((this.state == 4) || (this.state == 5) || (this.state == 6)) super.paintSprite(screen, g, sprite);
      break;
    }
  }

  /**
   * speech is disposed after the parent and left null, which the state 3 paths test for.
   */
  public final void dispose() {
    super.dispose();
    if (this.speech != null) this.speech.dispose();
    this.speech = null;
  }
}
