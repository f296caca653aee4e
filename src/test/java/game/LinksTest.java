/*
 * Choosing the first item of the first menu category must bring the host to state 10.
 */
package game;

import org.junit.Test;

public class LinksTest {

    @Test
    public void theSiteItemOpensTheSiteAndExits() throws Exception {
        GameHost host = Emulator.start();
        Emulator.choose(host, 0, 0);
        Emulator.waitFor(() -> host.gameState == 10, 10000);
    }
}
