/*
 * Animates a group of level pickups and bouncers that share one sprite animator. Each index keeps
 * extraData columns: column 0 marks the entry as used and column 1 selects its kind.
 * collisionValue tests every entry against position 0 of the other sprite. Kind 0 entries act as
 * flowers and kind 1 entries as coins, while entries playing animation 3 or 4 launch the rider. A
 * single particle emitter serves every flower: it is created by init, moved to each collected
 * flower, advanced in onFrame and drawn in paintSprite, and until init runs it is null and every
 * emitter step is skipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameHost;
import game.LevelScreen;

public final class BonusBlock extends SpriteAnimator
{
    /**
     * Running totals across all entries; each change is pushed to the level screen's text.
     */
    public int flowersCollected = 0;
    public int coinCount = 0;
    /**
     * Shared by every entry. It is null before init and after dispose.
     */
    private ParticleSystem flowerEmitter;

    public BonusBlock(GameScreen canvas, String key, String resourceName, int mode, int extraLength)
    {
        // The mode and extraLength arguments are not passed on; the superclass gets the fixed
        // values 2 and 3.
        super(canvas, key, resourceName, 2, 3);
    }

    public final void init(GameScreen canvas)
    {
        // Quality 0 allows 50 particles; low quality allows 10.
        int capacity = canvas.quality == 0 ? 50 : 10;
        flowerEmitter = new ParticleSystem(canvas, 0, 0, "sprites/particles/flowers.sif", null, 1, 11, 1, capacity);
        flowerEmitter.configure(
            0,
            20,
            0,
            4,
            -2,
            false,
            false,
            6,
            -3,
            1,
            capacity,
            8,
            0,
            false,
            2400
        );
    }

    protected final void initSprite(int i)
    {
        // Entries of kind 2 keep their current animation, and all others reapply animIndex; each
        // entry's frame counter then starts from column 2.
        if(extraData[i][1] != 2)
        {
            setAnimation(i, animIndex[i]);
        }

        frameCounter[i] = extraData[i][2];
    }

    protected final void onFrame(GameScreen canvas, int tick, int index, int frame, boolean stepped)
    {
        // Because the emitter is shared, only index 0 drives it, so it is not stepped once for
        // every entry.
        if(index == 0 && flowerEmitter != null)
        {
            flowerEmitter.updateParticles(canvas, tick);
        }
    }

    protected final void onEvent(String event, int index)
    {
    }

    protected final int collisionValue(GameScreen canvas, SpriteAnimator other, int tick, int index)
    {
        // The flower window is entry x within 29 px either side of the other's x, and entry y from
        // 39 px above to 9 px below it; e.g. other at (100,200) accepts x 71..129 and y 161..209.
        if(extraData[index][0] == 0 && extraData[index][1] == 0 && xs[index] > other.xs[0] - 30 && xs[index] < other.xs[0] + 30 && ys[index] > other.ys[0] - 40 && ys[index] < other.ys[0] + 10)
        {
            // Setting column 0 makes every later test on this entry fail, so a flower is counted
            // only once.
            extraData[index][0] = 1;
            flowersCollected += 1;

            if(flowerEmitter != null)
            {
                // The burst is placed 16 px below the flower's y. Stop is called before start so
                // the emitter restarts at the new origin.
                flowerEmitter.originX = xs[index];
                flowerEmitter.originY = ys[index] + 16;
                flowerEmitter.stop();
                flowerEmitter.start(true);
            }

            visible[index] = false;
            ((LevelScreen)((GameHost)canvas).screen).updateFlowerText(flowersCollected);
            // Pixel coordinates divide by 32 to get tiles, e.g. x 100 gives column 3; flowers
            // clear layers 1 and 2, and coins clear only layer 2.
            canvas.layout.clearTile(xs[index] / 32, ys[index] / 32, 1, (byte)0);
            canvas.layout.clearTile(xs[index] / 32, ys[index] / 32, 2, (byte)0);
        }

        // The coin window is taller than the flower window: entry y runs from 59 px above to 5 px
        // below the other's y.
        if(extraData[index][0] == 0 && extraData[index][1] == 1 && xs[index] > other.xs[0] - 30 && xs[index] < other.xs[0] + 30 && ys[index] > other.ys[0] - 60 && ys[index] < other.ys[0] + 6)
        {
            setAnimation(index, 2);
            extraData[index][0] = 1;
            coinCount += 1;
            ((LevelScreen)((GameHost)canvas).screen).updateGoldText(coinCount);
            canvas.layout.clearTile(xs[index] / 32, ys[index] / 32, 2, (byte)0);
            canvas.playSound("coin");
        }

        // Animation 3 bounces straight up only while idle and the rider has column 0 above 0 or has
        // the rope out.
        if(playState[index] == 0 && animIndex[index] == 3 && xs[index] > other.xs[0] - 30 && xs[index] < other.xs[0] + 30 && ys[index] > other.ys[0] && ys[index] < other.ys[0] + 20 && (other.extraData[0][0] > 0 || ((RopeRider)other).ropeActive))
        {
            // resetSprite before setAnimation replays the bounce from its start. Column 0 set
            // below does not block later bounces, because this test checks playState and
            // animIndex, not column 0.
            resetSprite(index);
            setAnimation(index, 3);
            other.sendEvent("up", null);
            extraData[index][0] = 1;
            canvas.playSound("boing");
            canvas.vibrate(500);
        }

        // This window is wider, at 35 px either side.
        if(playState[index] == 0 && animIndex[index] == 4 && xs[index] > other.xs[0] - 36 && xs[index] < other.xs[0] + 36 && ys[index] > other.ys[0] && ys[index] < other.ys[0] + 20 && (other.extraData[0][0] > 0 || ((RopeRider)other).ropeActive))
        {
            resetSprite(index);
            setAnimation(index, 4);

            // Transform 0 sends leftup and transform 2 sends rightup; any other transform sends no
            // event but still plays the sound and vibrates.
            if(transforms[index] == 0)
            {
                other.sendEvent("leftup", null);
            }

            if(transforms[index] == 2)
            {
                other.sendEvent("rightup", null);
            }

            extraData[index][0] = 1;
            canvas.playSound("boing");
            canvas.vibrate(500);
        }

        // Every branch returns 0; the effects happen through the state changes above.
        return 0;
    }

    public final void paintSprite(GameScreen canvas, Graphics graphics, int index)
    {
        super.paintSprite(canvas, graphics, index);

        // Particles are drawn after the sprite itself, so they appear on top of it.
        if(index == 0 && flowerEmitter != null)
        {
            flowerEmitter.render(canvas, graphics);
        }
    }

    public final void dispose()
    {
        super.dispose();

        if(flowerEmitter != null)
        {
            flowerEmitter.dispose();
            // Clearing the field makes the null checks in onFrame, paintSprite and collisionValue
            // skip the emitter afterwards.
            flowerEmitter = null;
        }
    }
}
