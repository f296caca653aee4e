package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.KeyState;
import unnamed.RopeRider;

public class RopeTest {

    @Test
    public void stageOneIsWonWithTheRopeAndTheProgressIsStored() throws Exception {
        GameHost host = Emulator.start();
        Emulator.choose(host, 2, 1);
        // stage selection: stage 1 is open, fire makes the mouse climb and the stage load
        Emulator.waitFor(() -> host.screen instanceof GameMode2, 20000);
        // a resize places the mouse by the new size
        GameMode2 stages = (GameMode2) host.screen;
        Emulator.waitFor(() -> Emulator.field(stages, "mouse") != null, 5000);
        // The mouse is placed by the new size, so a 240x400 resize must show in height; the size
        // then goes back to 240x320, which the 240x320 summary image below also uses.
        host.sizeChanged(240, 400);
        assertEquals(400, Emulator.field(stages, "height"));
        host.sizeChanged(240, 320);
        // Fire is tapped on every poll, for up to 30 s, until the state reaches 3.
        Emulator.waitFor(() -> {
            Emulator.tap(Emulator.FIRE);
            return host.gameState == 3;
        }, 30000);
        assertEquals(1, host.stage);
        Emulator.startGame(host);
        LevelScreen level = (LevelScreen) host.screen;
        // any key skips the camera preview of the flowers
        Emulator.tap(Emulator.DOWN);

        // the test drives the frames itself from here
        host.stopUpdates();
        RopeRider player = (RopeRider) Emulator.field(level, "player");
        int frames = 0;
        // The 20000-frame cap ends a stuck run, so the state assertion fails instead of the test
        // hanging.
        while (host.gameState == 5 && frames++ < 20000) {
            boolean grounded = player.extraData[0][1] == 1 && player.extraData[0][0] == 0;
            boolean hooked = (Boolean) Emulator.field(player, "hooked");
            KeyState keys = null;
            if (hooked) {
                // swing forward and let go over the far side of the gap
                keys = Emulator.keys(player.xs[0] >= 390, false, player.xs[0] < 390, false, false);
            } else if (player.ropeActive) {
                keys = Emulator.keys(true, false, false, false, false);
            } else if (grounded && player.xs[0] >= 272 && player.xs[0] < 300) {
                keys = Emulator.keys(true, false, false, false, false);
            } else if (grounded || player.xs[0] > 300) {
                keys = Emulator.keys(false, false, true, false, false);
            }
            if (keys != null) {
                host.handleInput(keys, 0);
            }
            host.update();
        }
        // The waits below need the host's own frames again.
        host.startUpdates();
        assertEquals(7, host.gameState);
        assertTrue(player.ropeCount >= 1);
        // the summary counts ten flowers (drawn halfway through the flower slot, once the tally
        // has reached them all)
        Emulator.waitFor(() -> level.ended, 5000);
        level.objects.flowersCollected = 10;
        int tally = host.quality == 0 ? 1000 : 500;
        // This sets the end time back by the whole tally. With quality 0 the tally is 1000 ms, so
        // the end time is frameTime - 2800; otherwise it is frameTime - 2050.
        level.endTime = host.frameTime - 1000 - 300 - tally * 3 / 2;
        level.paint(Image.createImage(240, 320).getGraphics());

        // the summary counts up; fire leads to the next stage, storing the score and the progress
        Emulator.waitFor(() -> {
            // Fire is held 200 ms per poll until a rope score is stored.
            Emulator.press(Emulator.FIRE, 200);
            return GameHost.load("rope0").length() > 0;
        }, 40000);
        // The stored progress "2" and stage 2 show the next stage is open.
        Emulator.waitFor(() -> GameHost.load("maxLevSwing").equals("2"), 20000);
        assertEquals(2, host.stage);
    }
}
