/*
 * Saves best scores for three game types through GameHost.saveMax, chooses menu item 4,1 to post
 * them, then reads the body StubServer received and checks its start and end. The StubServer runs
 * in the same JVM, so its static lastScores field shows the upload as soon as it arrives.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoresTest {

    @Test
    public void storedScoresArePostedAndTheScoresPageOpens() throws Exception {
        GameHost host = Emulator.start();
        GameHost.saveMax("rope", 0, 120);
        GameHost.saveMax("drive", 0, 400);
        GameHost.saveMax("jetpack", 0, 310);
        Emulator.choose(host, 4, 1);
        // StubServer lives in the default package, which cannot be imported from package game, so
        // the class is looked up by name and its field is read by reflection.
        Class<?> stub = Class.forName("StubServer");
        Emulator.waitFor(() -> stub.getField("lastScores").get(null) != null, 20000);
        String body = (String) stub.getField("lastScores").get(null);
        // Entries are joined by | as type,stage,score; rope stage 2 has no stored score, so its
        // entry ends with an empty score after the comma.
        assertTrue(body, body.startsWith("rope,1,120|rope,2,|"));
        assertTrue(body, body.endsWith("|drive,1,400|jetpack,1,310"));
        // the reply is a short token: the scores page is requested and the MIDlet exits
        Emulator.waitFor(() -> host.gameState == 10, 10000);
    }
}
