package game;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import unnamed.ParticleSystem;

public class JetpackTest {

    @Test
    public void theFlameBurnsAWalkingZombieAndAMissileCostsALife() throws Exception {
        GameHost host = Emulator.start();
        Emulator.choose(host, 2, 3);
        Emulator.waitFor(() -> host.scene instanceof TutorialScreen, 20000);
        TutorialScreen tutorial = (TutorialScreen) host.scene;
        Emulator.startGame(host);
        JetpackLevel level = (JetpackLevel) host.screen;
        // left and right together reaching the tutorial after it let its player go
        Emulator.waitFor(() -> Emulator.field(tutorial, "player") == null, 5000);
        // Left and right together, as a fresh press.
        tutorial.handleKeys(host, Emulator.keys(false, true, true, false, false), 0);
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
        // The slot is set up first and [0] is cleared last.
        level.gameObjects.extraData[missile][2] = (int) (host.frameTime / 1000 + 100);
        level.gameObjects.xs[missile] = level.jetpack.xs[0];
        level.gameObjects.ys[missile] = level.jetpack.ys[0] - 20;
        level.gameObjects.extraData[missile][0] = 0;
        Emulator.waitFor(() -> (Integer) Emulator.field(level, "lives") == 2, 10000);
        // The crash leaves the kill count unchanged.
        assertEquals(1, ((Integer) Emulator.field(level, "zombieKills")).intValue());

        // a particle spawned during an update leaves every other live particle aged once
        ParticleSystem smoke = new ParticleSystem(host, 0, 0, "sprites/particles/smoke.sif", new int[] {0, 1, 2}, 0, 9, 1, 4);
        // The first update spawns a particle. The second ages it once by tickStep and spawns
        // another, which must still hold its full 1000.
        smoke.start(true);
        smoke.updateParticles(host, 0);
        smoke.updateParticles(host, 0);
        // TIME_LEFT is the index of a particle's remaining time.
        int timeLeft = (Integer) Emulator.field(smoke, "TIME_LEFT");
        List<Integer> left = new ArrayList<>();
        for (int[] particle : (int[][]) Emulator.field(smoke, "particles")) {
            // Slots with no time left are empty and are skipped.
            if (particle[timeLeft] > 0) {
                left.add(particle[timeLeft]);
            }
        }
        Collections.sort(left);
        assertEquals(Arrays.asList(1000 - host.tickStep, 1000), left);
    }
}
