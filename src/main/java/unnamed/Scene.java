package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {

	public int totalSteps;

	protected int stepCount = 0;
	protected int backgroundPattern;
	protected int loadingFont = 1;
	protected int levelFont = 1;
	protected int readyFont = 1;

	public boolean finished = false;

	/**
	 * Create a new game scene and set it up.
	 */
	public Scene(GameScreen owner, int backgroundPattern) {
		this.backgroundPattern = backgroundPattern;
		setup();
	}

	public final void advance(GameScreen owner) {
		if (stepCount < totalSteps) {
			stepCount++;
		}
		
		// When the last step is reached in state 3, the scene moves to state 4 exactly once,
		// because the check requires state 3.
		if (stepCount >= totalSteps && owner.gameState == 3) {
			finished = true;
			owner.gameState = 4;
			System.gc();
		}
	}

	/**
	 * Called when the scene is being left.
	 * <p>
	 * Unloads the game's resources, sets gameState to 5, tears the scene down and resets the game.
	 */
	protected void leave(GameScreen owner) {
		// This unloads every resource name, fonts included, before the state is changed to 5.
		for (int i = 0; i < owner.resourceNames.length; i++) {
			owner.unloadImage(owner.resourceNames[i]);
		}
		owner.gameState = 5;
		teardown();
		// reset() runs after teardown() and after the state has been set to 5.
		owner.reset();
	}

	public abstract void setup();

	/**
	 * Update the scene.
	 */
	public abstract void tick(GameScreen owner, int frameTick);

	public abstract void draw(GameScreen owner, Graphics g, int stage);

	/**
	 * React to the key state when the scene is active.
	 */
	public abstract void handleKeys(GameScreen owner, KeyState key, int frameTick);

	/**
	 * Release resources used by the scene.
	 */
	public abstract void teardown();
}
