/*
 * Base for loading screens: the constructor records the owner's gameState and forces it to 1, and
 * restore() writes the recorded state back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Loader {

	private int savedState;

	protected String[][] menuItems;

	/**
	 * GameScreen overwrites this from its nextMode right after createLoader().
	 */
	protected int nextStep = 1;
	protected int progress = 1;

	public Loader(GameScreen owner) {
		menuItems = getResources();
		savedState = owner.gameState;
		owner.gameState = 1;
	}

	public void restore(GameScreen engine) {
		engine.gameState = savedState;
	}
	
	public abstract String[][] getResources();

	public abstract void begin(GameScreen owner);

	public abstract void update(GameScreen owner, int frameTick);

	public abstract void draw(GameScreen owner, Graphics g);

	/**
	 * React to the given key state while the loading screen is active.
	 */
	public abstract void handleKeys(GameScreen owner, KeyState key, int frameTick);
}
