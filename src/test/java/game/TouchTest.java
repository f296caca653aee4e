/*
 * Checks that a pointer press and release in the on-screen fire zone acts as fire on info item
 * 5,0, so the mascot's speech is set to three lines, the first starting with This.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchTest {

    @Test
    public void aPressInTheFireZoneActsAsFireOnAnInfoItem() throws Exception {
        GameHost host = Emulator.start();
        MenuScene menu = Emulator.waitForMenu(host);
        menu.selectItem(host, 5, 0);
        // 240x320: the buttons are 40 px, the fire zone lies between x 140..180 and y 240..280
        Emulator.display().pointerPressed(160, 260);
        Thread.sleep(100);
        Emulator.display().pointerReleased(160, 260);
        Emulator.waitFor(() -> menu.mascot.speech.lines != null
                && menu.mascot.speech.lines[0][0].startsWith("This"), 5000);
        assertEquals(3, menu.mascot.speech.lines.length);
    }
}
