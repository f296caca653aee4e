package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class PeriodicTask {

	private Timer timer;
	private TimerTask task;
	private GameScreen screen;

	private int interval = 0;
	private int delay;

	public static int UPDATE = 1;
	public static int RENDER = 2;
	public static int SOUND = 3;

	public PeriodicTask(GameScreen gameScreen, int delay, int interval) {
		screen = gameScreen;
		this.delay = delay;
		this.interval = interval;
	}

	public PeriodicTask schedule() {
		timer = new Timer();
		task = new GameTickTask(this);
		timer.scheduleAtFixedRate(task, interval, interval);

		return this;
	}

	public void resume() {
		task.cancel();

		timer.cancel();

		task = null;
		timer = null;
	}

	static GameScreen getScreen(PeriodicTask periodicTask) {
		return periodicTask.screen;
	}

	static int getPhase(PeriodicTask periodicTask) {
		return periodicTask.delay;
	}

}
