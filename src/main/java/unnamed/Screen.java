package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
    /**
     * Returns the screen's Loader.
     */
    Loader createLoader();

    void loadStep(int step);

    void reset();

    void paint(Graphics g);

    void updateGame(int tick);

    /**
     * Passes the key state along with the frame tick.
     */
    void handleInput(KeyState keys, int tick);

    Object query(String key, Object value);
}
