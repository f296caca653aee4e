package unnamed;

import java.util.TimerTask;

final class GameTickTask extends TimerTask {
  private final PeriodicTask game;

  GameTickTask(PeriodicTask game) {
    this.game = game;
  }

  public final void run() {

    try {

      // Do nothing in game state 10
      if (PeriodicTask.getScreen(game).gameState == 10) return;

      // Update the game, if it's time to
      if (PeriodicTask.getKind(game) == PeriodicTask.UPDATE) {
        PeriodicTask.getScreen(game).update();

      // Render the game, if it's time to
      } else if (PeriodicTask.getKind(game) == PeriodicTask.RENDER) {
        PeriodicTask.getScreen(game).render();

      // Handle the sound, if it's time
      } else if (PeriodicTask.getKind(game) == PeriodicTask.SOUND) {
        SoundPlayer.update(PeriodicTask.getScreen(game));
      }

    } catch (Exception e) { }

  }
}
