/*
 * Checks that one arrow tap moves the menu's selected category, which is read through reflection,
 * by one step while the menu stays the host's loader.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startsToTheMenuAndKeysMoveTheSelection() throws Exception {
        GameHost host = Emulator.start();
        MenuScene menu = Emulator.waitForMenu(host);
        java.lang.reflect.Field category = MenuScene.class.getDeclaredField("selectedCategory");
        category.setAccessible(true);
        int before = category.getInt(menu);
        // Categories below 6 are tapped right and others left, so the expected value is one above
        // or one below.
        Emulator.tap(before < 6 ? Emulator.RIGHT : Emulator.LEFT);
        Emulator.waitFor(() -> category.getInt(menu) != before, 2000);
        assertEquals(before < 6 ? before + 1 : before - 1, category.getInt(menu));
        assertTrue(host.loader == menu);
    }
}
