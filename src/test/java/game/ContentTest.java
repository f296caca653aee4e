/*
 * Drives the content mode through the emulator. It picks item 1 of category 3, then waits for a
 * list of three entries and all three of their images from the stub server. It then stops the
 * server and reloads with the left soft key.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.HttpRequest;
import unnamed.TextBox;

public class ContentTest {

    @Test
    public void listAndImagesArriveAndAFailedReloadShowsTheError() throws Exception {
        GameHost host = Emulator.start();
        Emulator.choose(host, 3, 1);
        Emulator.waitFor(() -> host.screen instanceof GameMode, 20000);
        GameMode mode = (GameMode) host.screen;
        Emulator.waitFor(() -> Emulator.field(mode, "entries") != null, 30000);
        String[][] entries = (String[][]) Emulator.field(mode, "entries");
        String[][] labels = (String[][]) Emulator.field(mode, "labels");
        assertEquals(3, entries.length);
        assertTrue(entries[0][0].startsWith("http://"));
        assertTrue(labels[0].length >= 1);
        Emulator.waitFor(() -> {
            Image[] images = (Image[]) Emulator.field(mode, "images");
            return images[0] != null && images[1] != null && images[2] != null;
        }, 20000);

        // Reload with the server down shows the error text
        Emulator.stopServer();
        Emulator.tap(Emulator.SOFT_LEFT);
        TextBox box = (TextBox) Emulator.field(mode, "textBox");
        // The box is captured before the reload, so the test waits on that same box until its
        // first line starts with the error text.
        Emulator.waitFor(() -> box.lines != null && box.lines[0].length > 0
                && box.lines[0][0].startsWith("Error"), 20000);
        assertNotNull(box.lines);
        // the failed request delivers no list, so the old one stays
        HttpRequest request = (HttpRequest) Emulator.field(mode, "request");
        // Waits until the request has ended before checking that the failed reload kept the three
        // old entries.
        Emulator.waitFor(() -> !request.isRunning(), 20000);
        assertEquals(3, ((String[][]) Emulator.field(mode, "entries")).length);

        // fire on an empty list selects nothing
        Emulator.waitFor(box::isDone, 30000);
        // After a query with an empty string, fire is fed straight to handleInput and the list
        // must then hold no entries.
        mode.query((String) Emulator.field(mode, "contentType"), "");
        mode.handleInput(Emulator.keys(true, false, false, false, false), 0);
        assertEquals(0, ((String[][]) Emulator.field(mode, "entries")).length);
    }
}
