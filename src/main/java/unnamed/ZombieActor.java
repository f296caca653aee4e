package unnamed;

import game.GameHost;
import game.JetpackLevel;

/**
 * The zombies of the jetpack level. Each sprite has two extra values: [0] is 0 for a free slot, 1
 * while walking and 2 while dying; [1] is the walking speed.
 */
public final class ZombieActor extends SpriteAnimator {

    public ZombieActor(GameScreen game, String name, String spriteName, int mode, int extraLength) {
        super(game, name, spriteName, 1, 2);
    }

    protected final void onFrame(GameScreen game, int tick, int index, int frame, boolean stepped) {
        // Without a layout the zombies are only walked by the tutorial screen.
        if (game.layout != null) {
            if (extraData[index][0] == 1) {
                // A step of the speed every six tick steps; the sprite faces the way it walks.
                if (isDivisible(tick, game.tickStep * 6)) {
                    xs[index] += extraData[index][1];
                }
                // A speed of 0 also gets transform 2.
                transforms[index] = extraData[index][1] > 0 ? 0 : 2;
            }
            // A walker left behind the camera, or a dying zombie whose animation has ended,
            // frees its slot.
            if (extraData[index][0] == 1 && xs[index] < game.layout.scrollX - 50
                    || extraData[index][0] == 2 && playState[index] == 0) {
                // Hiding the sprite and zeroing [0] together make the slot free for reuse.
                visible[index] = false;
                extraData[index][0] = 0;
            }
        }
    }

    protected final void onEvent(String event, int index) {
    }

    /**
     * The flame burns a walking zombie that stands within reach pixels ahead of the jetpack.
     * Zombies never crash the jetpack, so this always returns 0.
     */
    protected final int collisionValue(GameScreen game, SpriteAnimator jetpack, int reach, int index) {
        // The hit box runs from 10 px behind the jetpack to reach px ahead, and 40 px either way
        // vertically. Only walkers are tested.
        if (extraData[index][0] == 1 && xs[index] >= jetpack.xs[0] - 10 && xs[index] <= jetpack.xs[0] + reach
                && Math.abs(ys[index] - jetpack.ys[0]) < 40) {
            // Moving the zombie to state 2 first means later calls skip it, so each zombie adds
            // one kill.
            extraData[index][0] = 2;
            setAnimation(index, 1);
            ((JetpackLevel) ((GameHost) game).screen).addZombieKill();
            game.playSound("zombie");
        }
        return 0;
    }
}
