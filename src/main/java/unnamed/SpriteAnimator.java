/*
 * Holds a group of animated sprites that share one PuppetSet, stored as parallel arrays indexed by
 * sprite number. Callers queue sprites with addSprite and then call build, which sizes the arrays,
 * copies the queued specs and drops the queue, so every addSprite call must come before build. On
 * each tick advance steps the frame counter of each playing sprite and hands each sprite to the
 * subclass's onFrame; sendEvent, maxCollision and handleInput likewise loop over all sprites and
 * delegate to subclass hooks. paintSprite assembles the current frame from its pieces, adjusts
 * their offsets for the sprite's transform and skips pieces outside the camera view.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteAnimator
implements Disposable {
    private PuppetSet puppetSet;
    /**
     * One row per sprite, each extraLength ints long; only allocated by build when extraLength is
     * above zero.
     */
    public int[][] extraData;
    private Vector pendingSprites;
    private Hashtable pendingExtras;
    public int[] xs;
    public int[] ys;
    private int[] layers;
    public int[] animIndex;
    /**
     * Index into puppetSet.frames[animIndex[i]], moved by advance and reset by setAnimation and
     * resetSprite.
     */
    public int[] frameCounter;
    public int[] transforms;
    private int[] delays;
    public int[] playState; // 0=stop, 1=play
    public boolean[] visible;
    public int count;
    private int extraLength;
    private int camX;
    private int camY;
    private int transformMode;
    private int drawX;
    private int drawY;
    private int regionW;
    private int regionH;
    private int srcX;
    private int srcY;
    private int sheetIndex;
    private int frameIndex; // Actual index in puppetSet.sheets[sheetIndex].frames (will skip frame 0)
    private int swapTemp;
    private int drawW; // [different dimensions depending on transform]
    private int drawH; // [different dimensions depending on transform]
    private int animCur;
    private int frameCur;
    private int baseX;
    private int baseY;

    /**
     * When sheetFolder is null the puppet name doubles as the folder name.
     */
    public SpriteAnimator(GameScreen gameScreen, String puppetName, String sheetFolder, int mode, int extraLength) {
        this.pendingSprites = new Vector();
        this.pendingExtras = new Hashtable();
        this.extraLength = extraLength;
        if (sheetFolder == null) {
            sheetFolder = puppetName;
        }
        this.puppetSet = new PuppetSet(gameScreen, puppetName, sheetFolder, true);
    }

    /**
     * Queues one sprite spec; passing build true finishes the whole set at once, so it belongs
     * only on the last sprite.
     */
    public final void addSprite(int x, int y, int z, int animIndex, int frameDelay, int transform, int[] extra, boolean build) {
        int[] spec = new int[6];
        spec[0] = x;
        spec[1] = y;
        // the layer slot is always stored as 0
        spec[2] = 0;
        spec[3] = animIndex;
        spec[4] = frameDelay;
        spec[5] = transform;
        if (extra != null) {
            // Keyed by the sprite's future index in the queue, so build can hand these extras to
            // the same sprite.
            this.pendingExtras.put("x" + this.pendingSprites.size(), extra);
        }
        this.pendingSprites.addElement(spec);
        if (build) {
            this.build();
        }
    }

    /**
     * Every array gets one slot per queued sprite; each sprite starts stopped on frame 0 and
     * visible, and rows with no extras stay zero-filled.
     */
    public final void build() {
        if (this.extraLength > 0) {
            this.extraData = new int[this.pendingSprites.size()][this.extraLength];
        }
        this.xs = new int[this.pendingSprites.size()];
        this.ys = new int[this.pendingSprites.size()];
        this.layers = new int[this.pendingSprites.size()];
        this.animIndex = new int[this.pendingSprites.size()];
        this.frameCounter = new int[this.pendingSprites.size()];
        this.delays = new int[this.pendingSprites.size()];
        this.transforms = new int[this.pendingSprites.size()];
        this.playState = new int[this.pendingSprites.size()];
        this.visible = new boolean[this.pendingSprites.size()];
        this.count = this.pendingSprites.size();
        for (int i = 0; i < this.count; ++i) {
            int[] spec = (int[])this.pendingSprites.elementAt(i);
            this.xs[i] = spec[0];
            this.ys[i] = spec[1];
            this.layers[i] = spec[2];
            this.animIndex[i] = spec[3];
            this.frameCounter[i] = 0;
            this.delays[i] = spec[4];
            this.transforms[i] = spec[5];
            this.playState[i] = 0;
            this.visible[i] = true;
            String key = "x" + i;
            if (this.pendingExtras.containsKey(key)) {
                this.extraData[i] = (int[])this.pendingExtras.get(key);
            }
            // Runs after this sprite's slots are filled but before those of later sprites are.
            this.initSprite(i);
        }
        this.pendingSprites.removeAllElements();
        this.pendingExtras.clear();
        this.pendingSprites = null;
        this.pendingExtras = null;
    }

    protected void initSprite(int index) {
    }

    /**
     * divisor must not be zero, because integer % by zero throws ArithmeticException.
     */
    protected static boolean isDivisible(int numerator, int divisor) {
        return numerator % divisor == 0;
    }

    public final void advance(GameScreen gameScreen, int tick) {
        for (int i = 0; i < this.count; ++i) {
            // A playing sprite steps only on ticks that are multiples of its animation's first
            // timing value; a timing of 3 steps on ticks 0, 3, 6 and so on.
            boolean stepped = this.playState[i] == 1 && SpriteAnimator.isDivisible(tick, this.puppetSet.timings[this.animIndex[i]][0]);
            if (stepped) {
                int length = this.puppetSet.frames[this.animIndex[i]].length;
                if (this.frameCounter[i] < length) {
                    ++this.frameCounter[i];
                }
                // Reaching the frame count either wraps or holds: with 4 frames, counter 3 steps
                // to 4, then becomes 0 when the second timing value is nonzero, or becomes 3 with
                // playback stopped when it is zero.
                if (this.frameCounter[i] == length) {
                    if (this.puppetSet.timings[this.animIndex[i]][1] == 0) {
                        this.playState[i] = 0;
                        this.frameCounter[i] = length - 1;
                    } else {
                        this.frameCounter[i] = 0;
                    }
                }
            }
            // Called for every sprite on every call, stepped or not, so subclasses can act on the
            // frame even while it is stopped.
            this.onFrame(gameScreen, tick, i, this.frameCounter[i], stepped);
        }
    }

    protected abstract void onFrame(GameScreen gameScreen, int tick, int index, int frame, boolean stepped);

    public final void sendEvent(String event, int[] args) {
        for (int i = 0; i < this.count; ++i) {
            this.onEvent(event, i);
        }
    }

    protected abstract void onEvent(String event, int index);

    /**
     * Starts at 0, so the result is never negative and is 0 when there are no sprites.
     */
    public final int maxCollision(GameScreen gameScreen, SpriteAnimator other, int tick) {
        int result = 0;
        for (int i = 0; i < this.count; ++i) {
            result = Math.max(result, this.collisionValue(gameScreen, other, tick, i));
        }
        return result;
    }

    protected abstract int collisionValue(GameScreen gameScreen, SpriteAnimator other, int tick, int index);

    public final void handleInput(GameScreen gameScreen, KeyState keyState, int tick) {
        for (int i = 0; i < this.count; ++i) {
            this.onInput(gameScreen, keyState, i);
        }
    }

    protected void onInput(GameScreen gameScreen, KeyState keyState, int index) {
    }

    public final void paintAll(GameScreen gameScreen, Graphics g) {
        for (int i = 0; i < this.count; ++i) {
            this.paintSprite(gameScreen, g, i);
        }
    }

    /**
     * Each piece of a frame holds sheet index, sheet frame number plus one, and x and y offsets;
     * each sheet frame holds x and y offsets, width, height and source x and y in the image.
     */
    public void paintSprite(GameScreen gameScreen, Graphics g, int spriteIndex) {
        this.camX = 0;
        this.camY = 0;
        // Without a layout the camera stays at 0,0 and sprite positions are taken as screen
        // positions.
        if (gameScreen.layout != null) {
            this.camX = gameScreen.layout.prevScrollX;
            this.camY = gameScreen.layout.prevScrollY;
        }
        int x = this.xs[spriteIndex];
        int y = this.ys[spriteIndex];
        this.animCur = this.animIndex[spriteIndex];
        this.frameCur = this.frameCounter[spriteIndex];
        for (int i = 0; i < this.puppetSet.frames[this.animCur][this.frameCur].length; ++i) {
            // A hidden sprite skips every piece, so it draws nothing.
            if (!this.visible[spriteIndex]) continue;
            this.sheetIndex = this.puppetSet.frames[this.animCur][this.frameCur][i][0];
            this.frameIndex = this.puppetSet.frames[this.animCur][this.frameCur][i][1] - 1; // skip entry 0
            this.baseX = this.puppetSet.frames[this.animCur][this.frameCur][i][2];
            this.baseY = this.puppetSet.frames[this.animCur][this.frameCur][i][3];
            this.regionW = this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][2];
            this.regionH = this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][3];
            // Offset of the piece from the sprite origin with the sheet frame centred: baseX 4,
            // frameWidth 32 and x offset 10 give 4 - 16 + 10 = -2.
            this.drawX = this.baseX - this.puppetSet.sheets[this.sheetIndex].frameWidth / 2 + this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][0];
            this.drawY = this.baseY - this.puppetSet.sheets[this.sheetIndex].frameHeight / 2 + this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][1];
            this.srcX = this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][4];
            this.srcY = this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][5];
            this.drawW = this.regionW;
            this.drawH = this.regionH;
            this.transformMode = this.transforms[spriteIndex];
            // transformMode goes straight to drawRegion, so these values are the standard MIDP
            // Sprite transforms: 1 mirror plus 180 degrees, 2 mirror, 3 180 degrees, 5 90 degrees,
            // 6 270 degrees; any other value keeps the unflipped offsets.
            switch (this.transformMode) {
                case 3: {
                    // Reflects the piece's span about the origin: with the numbers above and width
                    // 8, the span from -2 to 6 becomes 16 - 4 - 10 - 8 = -6, so it runs from -6 to
                    // 2.
                    this.drawX = this.puppetSet.sheets[this.sheetIndex].frameWidth / 2 - this.baseX - this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][0] - this.regionW;
                    this.drawY = this.puppetSet.sheets[this.sheetIndex].frameHeight / 2 - this.baseY - this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][1] - this.regionH;
                    break;
                }
                case 2: {
                    this.drawX = this.puppetSet.sheets[this.sheetIndex].frameWidth / 2 - this.baseX - this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][0] - this.regionW;
                    break;
                }
                case 1: {
                    this.drawY = this.puppetSet.sheets[this.sheetIndex].frameHeight / 2 - this.baseY - this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][1] - this.regionH;
                    break;
                }
                case 6: {
                    this.drawX = this.puppetSet.sheets[this.sheetIndex].frameWidth / 2 - this.baseX - this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][0] - this.regionW;
                    // A quarter turn swaps the axes, so the offsets trade places and the on-screen
                    // width and height become the region's height and width.
                    this.swapTemp = this.drawX;
                    this.drawX = this.drawY;
                    this.drawY = this.swapTemp;
                    this.drawW = this.regionH;
                    this.drawH = this.regionW;
                    break;
                }
                case 5: {
                    this.drawY = this.puppetSet.sheets[this.sheetIndex].frameHeight / 2 - this.baseY - this.puppetSet.sheets[this.sheetIndex].frames[this.frameIndex][1] - this.regionH;
                    this.swapTemp = this.drawX;
                    this.drawX = this.drawY;
                    this.drawY = this.swapTemp;
                    this.drawW = this.regionH;
                    this.drawH = this.regionW;
                }
            }
            // Skips a piece lying wholly outside the screen rectangle in world coordinates; the
            // left and top tests allow an extra margin of one piece width or height.
            if (x + this.drawX + this.drawW < this.camX || x + this.drawX - this.drawW > this.camX + gameScreen.screenWidth || y + this.drawY + this.drawH < this.camY || y + this.drawY - this.drawH > this.camY + gameScreen.screenHeight) continue;
            // Source width and height are passed unswapped because drawRegion applies the
            // transform itself; anchor 0 places the result by its top-left corner.
            g.drawRegion(this.puppetSet.sheets[this.sheetIndex].image, this.srcX, this.srcY, this.regionW, this.regionH, this.transformMode, x - this.camX + this.drawX, y - this.camY + this.drawY, 0);
        }
    }

    /**
     * The counter rewinds only when the animation changes, so calling this every tick with the
     * same animation lets playback continue; it always leaves the sprite playing.
     */
    public final void setAnimation(int index, int anim) {
        if (anim != this.animIndex[index]) {
            this.frameCounter[index] = 0;
        }
        this.animIndex[index] = anim;
        this.playState[index] = 1;
    }

    /**
     * Stops and rewinds the sprite but keeps its current animation.
     */
    public final void resetSprite(int index) {
        this.playState[index] = 0;
        this.frameCounter[index] = 0;
    }

    @Override
    public void dispose() {
        this.puppetSet.dispose();
        this.pendingSprites = null;
        this.extraData = null;
        this.xs = null;
        this.ys = null;
        this.layers = null;
        this.animIndex = null;
        this.frameCounter = null;
        this.transforms = null;
        this.delays = null;
        this.playState = null;
    }
}
