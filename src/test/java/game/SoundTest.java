/*
 * Checks that the menu music is loaded only after the music setting is switched on through menu
 * item 6,2. It watches SoundPlayer's players table, keyed by sound name, and the stored music
 * flag.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import unnamed.SoundPlayer;

public class SoundTest {

    /**
     * The players field is private and static, so it is opened with setAccessible and read with a
     * null instance.
     */
    private static Hashtable players() throws Exception {
        java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        return (Hashtable) f.get(null);
    }

    @Test
    public void theMusicPlaysOnlyWhenItsSettingIsOn() throws Exception {
        GameHost host = Emulator.start();
        Emulator.waitForMenu(host);
        assertFalse(host.musicEnabled);
        assertFalse(players().containsKey("menumusic"));
        // Settings -> Music: the menu music is loaded and started
        Emulator.choose(host, 6, 2);
        Emulator.waitFor(() -> host.musicEnabled && players().containsKey("menumusic"), 5000);
        assertTrue(GameHost.load("music").equals("1"));
    }
}
