package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JetpackTest {

    @Test
    public void theFlameBurnsAWalkingZombieAndAMissileCostsALife() throws Exception {
        GameHost host = Emulator.start();
        Emulator.choose(host, 2, 3);
        Emulator.startGame(host);
        JetpackLevel level = (JetpackLevel) host.screen;
        // the guards' dialog, then the jetpack gets control
        Emulator.waitFor(() -> {
            Emulator.tap(Emulator.FIRE);
            return level.jetpack.controlled;
        }, 30000);

        // a zombie walking just ahead of the jetpack on the ground
        level.zombies.extraData[0][1] = 0;
        level.zombies.xs[0] = level.jetpack.xs[0] + 30;
        level.zombies.ys[0] = 477;
        level.zombies.visible[0] = true;
        level.zombies.setAnimation(0, 0);
        level.zombies.extraData[0][0] = 1;
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor(() -> (Integer) Emulator.field(level, "zombieKills") == 1, 5000);

        // a missile at the jetpack crashes it, and the crash costs a life
        int missile = 62;
        level.gameObjects.extraData[missile][2] = (int) (host.frameTime / 1000 + 100);
        level.gameObjects.xs[missile] = level.jetpack.xs[0];
        level.gameObjects.ys[missile] = level.jetpack.ys[0] - 20;
        level.gameObjects.extraData[missile][0] = 0;
        Emulator.waitFor(() -> (Integer) Emulator.field(level, "lives") == 2, 10000);
        assertEquals(1, ((Integer) Emulator.field(level, "zombieKills")).intValue());
    }
}
