package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameHost;
import game.LevelScreen;

public final class BonusBlock extends SpriteAnimator
{
    public int score = 0;
    public int coinCount = 0;
    private ParticleSystem flowerEmitter;

    public BonusBlock(GameScreen canvas, String key, String resourceName, int sizeX, int sizeY)
    {
        super(canvas, key, resourceName, 2, 3);
    }

    public final void init(GameScreen canvas)
    {
        // Pending state 0 allows 50 particles; any other state allows 10.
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
        // Column 1 is the block kind; kind 2 keeps its default animation here.
        if(extraData[i][1] != 2)
        {
            setAnimation(i, animIndex[i]);
        }

        // Column 2 holds the starting frame counter.
        frameCounter[i] = extraData[i][2];
    }

    protected final void onFrame(GameScreen canvas, int entryIndex, int frameIndex, int speed, boolean finished)
    {
        if(frameIndex == 0 && flowerEmitter != null)
        {
            flowerEmitter.updateParticles(canvas, entryIndex);
        }
    }

    protected final void onEvent(String str1, int n)
    {
    }

    protected final int collisionValue(GameScreen canvas, SpriteAnimator other, int i, int j)
    {
        // Kind 0 flower: collected once (column 0 set to 1) when within 30 px horizontally and 40
        // above to 10 below the player.
        if(extraData[j][0] == 0 && extraData[j][1] == 0 && xs[j] > other.xs[0] - 30 && xs[j] < other.xs[0] + 30 && ys[j] > other.ys[0] - 40 && ys[j] < other.ys[0] + 10)
        {
            extraData[j][0] = 1;
            score += 1;

            if(flowerEmitter != null)
            {
                flowerEmitter.originX = xs[j];
                flowerEmitter.originY = ys[j] + 16;
                flowerEmitter.stop();
                flowerEmitter.start(true);
            }

            visible[j] = false;
            ((LevelScreen)((GameHost)canvas).screen).updateFlowerText(score);
            // Coordinates are divided by 32 to get the tile cell; layers 1 and 2 are cleared.
            canvas.layout.clearTile(xs[j] / 32, ys[j] / 32, 1, (byte)0);
            canvas.layout.clearTile(xs[j] / 32, ys[j] / 32, 2, (byte)0);
        }

        // Kind 1 coin uses a taller window, 60 px above to 6 below.
        if(extraData[j][0] == 0 && extraData[j][1] == 1 && xs[j] > other.xs[0] - 30 && xs[j] < other.xs[0] + 30 && ys[j] > other.ys[0] - 60 && ys[j] < other.ys[0] + 6)
        {
            setAnimation(j, 2);
            extraData[j][0] = 1;
            coinCount += 1;
            ((LevelScreen)((GameHost)canvas).screen).updateGoldText(coinCount);
            canvas.layout.clearTile(xs[j] / 32, ys[j] / 32, 2, (byte)0);
            canvas.playSound("coin");
        }

        // Animation 3 bounces straight up only while idle and the rider has column 0 above 0 or is
        // drawing.
        if(playState[j] == 0 && animIndex[j] == 3 && xs[j] > other.xs[0] - 30 && xs[j] < other.xs[0] + 30 && ys[j] > other.ys[0] && ys[j] < other.ys[0] + 20 && (((RopeRider)other).extraData[0][0] > 0 || ((RopeRider)other).drawing == true))
        {
            resetSprite(j);
            setAnimation(j, 3);
            other.sendEvent("up", null);
            extraData[j][0] = 1;
            canvas.playSound("boing");
            canvas.vibrate(500);
        }

        if(playState[j] == 0 && animIndex[j] == 4 && xs[j] > other.xs[0] - 36 && xs[j] < other.xs[0] + 36 && ys[j] > other.ys[0] && ys[j] < other.ys[0] + 20 && (((RopeRider)other).extraData[0][0] > 0 || ((RopeRider)other).drawing == true))
        {
            resetSprite(j);
            setAnimation(j, 4);

            // Transform 0 pushes left-up and 2 right-up; other transforms send no event.
            if(transforms[j] == 0)
            {
                other.sendEvent("leftup", null);
            }

            if(transforms[j] == 2)
            {
                other.sendEvent("rightup", null);
            }

            extraData[j][0] = 1;
            canvas.playSound("boing");
            canvas.vibrate(500);
        }

        return 0;
    }

    public final void paintSprite(GameScreen canvas, Graphics graphics, int i)
    {
        super.paintSprite(canvas, graphics, i);

        // Particles are drawn once, after entry 0.
        if(i == 0 && flowerEmitter != null)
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
            flowerEmitter = null;
        }
    }
}
