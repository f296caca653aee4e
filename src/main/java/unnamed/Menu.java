package unnamed;

/**
 * The in-game menu slot of GameScreen (state 2); no menu is built yet.
 */
public abstract class Menu {
}
