package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpdateCheckTest {

    @Test
    public void firstStartStoresTheDomainAndAFailedCheckMovesToTheNextMirror() throws Exception {
        GameHost host = Emulator.start();
        // This waits up to 30 s for the first start to store an 8-character update value.
        Emulator.waitFor(() -> GameHost.load("update").length() == 8, 30000);
        assertEquals("game-site.example", GameHost.load("domain"));
        assertEquals("game-site.example", host.domain);
        // Cluster "0" is the first mirror.
        assertEquals("0", GameHost.load("cluster"));

        // "Check Updates" with the server down: the error is reported and the next mirror stored
        Emulator.stopServer();
        Emulator.choose(host, 1, 0);
        // A failed check moves the stored cluster from "0" to "1".
        Emulator.waitFor(() -> GameHost.load("cluster").equals("1"), 20000);
    }
}
