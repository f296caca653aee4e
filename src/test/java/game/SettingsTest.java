/*
 * Toggles the detail setting (menu item 6,1) and the vibration setting (menu item 6,4) and waits
 * until the store holds the new values under details and vibra. It then checks the menu label and
 * builds a fresh MenuScene, whose first update must read both values back from the store.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void aToggledSettingIsStoredAndReadBackByANewMenu() throws Exception {
        GameHost host = Emulator.start();
        MenuScene menu = Emulator.waitForMenu(host);
        boolean vibration = host.vibrationEnabled;
        Emulator.choose(host, 6, 1);
        Emulator.waitFor(() -> GameHost.load("details").equals("1"), 5000);
        Emulator.choose(host, 6, 4);
        // The expected stored value is the opposite of the vibration flag read before the toggle.
        Emulator.waitFor(() -> GameHost.load("vibra").equals(vibration ? "0" : "1"), 5000);
        String[][] labels = (String[][]) Emulator.field(menu, "itemDescriptions");
        assertEquals("Details are LOW", labels[6][1]);

        // a cold start of the menu, with nothing cached, reads the store back
        host.imageCache.clear();
        host.quality = 0;
        host.vibrationEnabled = vibration;
        // With the cache cleared and quality, vibration and nextScreen reset, the asserted values
        // below can only come from the store.
        host.nextScreen = null;
        MenuScene fresh = new MenuScene(host);
        fresh.update(host, 0);
        assertEquals(1, host.quality);
        assertEquals(!vibration, host.vibrationEnabled);
    }
}
