package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
    /**
     * Returns the screen's Loader.
     */
    Loader createLoader();

    void loadStep(int n);

    void reset();

    void paint(Graphics g);

    void updateGame(int n);

    /**
     * Passes the key state along with an int.
     */
    void handleInput(KeyState k, int n);

    Object query(String str, Object obj);
}
