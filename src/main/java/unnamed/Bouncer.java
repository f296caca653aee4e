package unnamed;

/**
 * A Loader whose content slides in: offsetX eases back to 0 after startTransition, and then
 * onFinish runs once.
 */
public abstract class Bouncer extends Loader {

	/**
	 * state is only changed by startTransition here; subclasses read it to know which transition
	 * ran.
	 */
	public int state = 0;
	public int offsetX = 0;

	private int speed = 1;
	private boolean moving = false;

	public Bouncer(GameScreen owner) {
		super(owner);
	}

	/**
	 * Enters the given state and starts easing offsetX toward 0, at least speed pixels a step.
	 */
	public final void startTransition(int newState, int speed) {
		state = newState;
		this.speed = Math.max(1, speed);
		moving = true;
	}

	public void update(GameScreen owner, int frameTick) {
		if (moving) {
			if (offsetX != 0) {
				// Each step removes an eighth of the offset, at least speed, and never overshoots
				// 0: offset 80 at speed 1 goes 70, 62, 55.
				offsetX -= MathUtil.sign(offsetX) * Math.min(Math.abs(offsetX), Math.max(speed, Math.abs(offsetX) / 8));
			} else {
				// moving is cleared before onFinish runs, so onFinish runs once per transition and
				// a call to startTransition inside it starts a new one.
				moving = false;
				onFinish(owner);
			}
		}
	}

	public abstract void onFinish(GameScreen owner);
}
