package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    @Test
    public void theBikeRidesUntilTheTanksAreEmptyAndTheScoreIsStored() throws Exception {
        GameHost host = Emulator.start();
        Emulator.choose(host, 2, 2);
        Emulator.startGame(host);
        RaceScreen race = (RaceScreen) host.screen;
        int fuel = race.fuel;
        // Holding right for 1.5 s has to burn fuel and cover distance.
        Emulator.press(Emulator.RIGHT, 1500);
        assertTrue(race.fuel < fuel);
        assertTrue((Long) Emulator.field(race, "distance") > 0);

        // the host hiding the MIDlet pauses the race, showing it resumes
        host.hideNotify();
        assertEquals(6, host.gameState);
        long distance = (Long) Emulator.field(race, "distance");
        Emulator.press(Emulator.RIGHT, 300);
        assertEquals(distance, ((Long) Emulator.field(race, "distance")).longValue());
        host.showNotify();
        assertEquals(5, host.gameState);

        // with the last drops of fuel burnt the bike stops and the summary starts
        race.fuel = 40;
        // Right burns the rest. The race then ends once the bike has stopped with both fuel and
        // nitro spent.
        Emulator.press(Emulator.RIGHT, 300);
        Emulator.waitFor(() -> race.gameOver, 30000);
        // Fire only counts once a retry is offered.
        Emulator.waitFor(() -> (Boolean) Emulator.field(race, "retryAvailable"), 15000);
        Emulator.tap(Emulator.FIRE);
        // A non-empty value under "drive0" shows that the score was stored.
        Emulator.waitFor(() -> GameHost.load("drive0").length() > 0, 5000);

        // the retry shows the stored high score
        Emulator.startGame(host);
        RaceScreen again = (RaceScreen) host.screen;
        assertEquals("H.Score " + GameHost.load("drive0"), Emulator.field(again, "scoreLabel"));
    }
}
