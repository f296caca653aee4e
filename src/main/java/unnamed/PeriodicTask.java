package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class PeriodicTask {

	private Timer timer;
	private TimerTask task;
	private GameScreen screen;

	private int interval = 0;
	private int delay;

	public static int KIND_ONE = 1;
	public static int KIND_TWO = 2;
	public static int KIND_THREE = 3;

	public PeriodicTask(GameScreen gameScreen, int delay, int interval) {
		screen = gameScreen;
		this.delay = delay;
		this.interval = interval;
	}

	public PeriodicTask start() {
		timer = new Timer();
		task = new GameTickTask(this);
		timer.scheduleAtFixedRate(task, interval, interval);

		return this;
	}

	public void stop() {
		task.cancel();

		timer.cancel();

		task = null;
		timer = null;
	}

	static GameScreen screenOf(PeriodicTask periodicTask) {
		return periodicTask.screen;
	}

	static int delayOf(PeriodicTask periodicTask) {
		return periodicTask.delay;
	}

}
