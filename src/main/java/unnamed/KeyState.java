package unnamed;

/**
 * The keys held in one frame, as GameScreen reads them from the key states, the pointer and the
 * soft keys.
 */
public final class KeyState {

	public boolean left;
	public boolean right;
	public boolean up;
	public boolean down;
	public boolean fire;
	public boolean brake;
	public boolean softLeft;
	public boolean softRight;
	public boolean jumpTap;
	public boolean pressed;

	/**
	 * Clears every key for a new snapshot. The fields are plain booleans, so a caller may set any
	 * mix of keys afterwards.
	 */
	public final void reset() {
		left = false;
		right = false;
		up = false;
		down = false;
		fire = false;
		brake = false;
		softLeft = false;
		softRight = false;
		jumpTap = false;
		// A snapshot starts as a fresh press; update() sets it from the previous frame.
		pressed = true;
	}
}
