import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas and its loop: runs a race on one theme, then the outro, and on a key press the
 * next race on the next theme, one level up.
 */
public final class Helmet2D extends GameCanvas implements Runnable
{
  // Locale string indices:
  static final int STRING_SPEED = 0;
  static final int STRING_PLACE = 1;
  static final int STRING_TO_GO = 2;
  // The messages of RaceScene's events 0..10 follow in event order:
  static final int STRING_EVENTS = 3;

  private static final int[] rivalModels = {1, 2, 3};
  // Rival skills under 50 keep top speed plus full catch-up below the player's 27000:
  private static final int[] rivalSkills = {35, 40, 45};
  private static final int trafficCount = 3;
  private static final int messageTime = 1500;

  private static String message;
  private static long messageStart;
  private static boolean finishPassed;
  private static boolean outroStopped;

  RaceScene scene;
  int theme;
  int level;
  int place;
  boolean outro;
  private boolean nextRace;
  private volatile boolean running;

  Helmet2D()
  {
    // false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    setFullScreenMode(true);
  }

  final void start()
  {
    running = true;
    new Thread(this).start();
  }

  final void stop()
  {
    running = false;
  }

  public final void run()
  {
    ResourceLoader.init();
    // Gives -1 when no locale matches the platform's language, and then no locale is loaded.
    int locale = ResourceLoader.findLocaleIndex();
    if (locale >= 0)
    {
      ResourceLoader.loadLocale(locale);
    }
    // Must precede startRace, whose setStage calls load the stages.
    GameMIDlet.screenSize = getHeight();
    startRace();
    Graphics g = getGraphics();
    long last = System.currentTimeMillis();
    while (running)
    {
      long now = System.currentTimeMillis();
      // The elapsed time covers rendering and the sleep as well as the update.
      tick((int) (now - last));
      last = now;
      scene.render(g);
      drawHud(g);
      flushGraphics();
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e) { }
    }
  }

  // Sets up a race on the current theme and level:
  final void startRace()
  {
    finishPassed = false;
    outroStopped = false;
    message = null;
    // Shown as last until the first tick counts the rivals ahead.
    place = rivalModels.length + 1;
    RaceScene race = new RaceScene(0, 0, getWidth(), getHeight());
    race.setup(theme, rivalModels, rivalSkills, trafficCount, false, false, false, level, false);
    loadStages(race);
    // Keys reach the race only once it is set up:
    scene = race;
    outro = false;
  }

  private static void loadStages(RaceScene race)
  {
    for (int stage = 1; stage <= 4; stage++)
    {
      race.setStage(stage);
    }
  }

  // Advances the game by the milliseconds since the last frame:
  final void tick(int elapsed)
  {
    if (nextRace)
    {
      nextRace = false;
      // The theme cycles 0, 1, 2; the level only grows.
      theme = (theme + 1) % 3;
      level++;
      startRace();
      // The new race gets its first update on the next tick.
      return;
    }
    scene.update(elapsed);
    if (!outro)
    {
      int[] positions = scene.getRacerPositions();
      // One plus the rivals strictly ahead, so a tie counts in the player's favour.
      place = 1;
      for (int n = 1; n < positions.length; n++)
      {
        if (positions[n] > positions[0])
        {
          place++;
        }
      }
      // The finish event fires inside scene.update above, so the place used here is the one at the
      // crossing tick.
      if (finishPassed)
      {
        startOutro(positions);
      }
    }
  }

  // The place is fixed at the finish, and the outro shows the rivals in finishing order:
  private void startOutro(int[] positions)
  {
    int[] order = new int[rivalModels.length];
    for (int n = 1; n < positions.length; n++)
    {
      int rank = 0;
      for (int m = 1; m < positions.length; m++)
      {
        // Ties go to the lower index, so ranks are distinct, running from 0 to rivals - 1, and
        // every slot of order is filled.
        if (positions[m] > positions[n] || positions[m] == positions[n] && m < n)
        {
          rank++;
        }
      }
      order[rank] = rivalModels[n - 1];
    }
    // The outro takes no steering keys:
    outro = true;
    scene = new RaceScene(0, 0, getWidth(), getHeight());
    // No traffic in the outro; the sixth argument is true only when the player won.
    scene.setup(theme, order, rivalSkills, 0, true, true, place == 1, level, false);
    loadStages(scene);
  }

  private void drawHud(Graphics g)
  {
    int width = getWidth();
    g.setColor(0xffffff);
    if (!outro)
    {
      // Shifted right by 8, so 256 position units show as 1. After the finish the value is clamped
      // at 0.
      int toGo = (scene.getFinishLine() - scene.getRacerPositions()[0]) >> 8;
      g.drawString(ResourceLoader.getFormattedString(STRING_SPEED,
          new String[] {"" + scene.getPlayerSpeed() / 150}), 2, 2, Graphics.TOP | Graphics.LEFT);
      g.drawString(ResourceLoader.getFormattedString(STRING_TO_GO,
          new String[] {"" + Math.max(toGo, 0)}), width - 2, 2, Graphics.TOP | Graphics.RIGHT);
    }
    g.drawString(ResourceLoader.getFormattedString(STRING_PLACE,
        new String[] {"" + place, "" + (rivalModels.length + 1)}), 2, getHeight() - 2,
        Graphics.BOTTOM | Graphics.LEFT);
    // The stopped outro's message stays until a key starts the next race:
    if (message != null
        && (outroStopped || System.currentTimeMillis() - messageStart < messageTime))
    {
      g.drawString(message, width >> 1, getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Called by RaceScene: shows the event's message. The finish line event fires every tick past
   * the line, and only the first one counts.
   */
  static final void onRaceEvent(int event, int value)
  {
    if (event == 0)
    {
      if (finishPassed)
      {
        return;
      }
      finishPassed = true;
    }
    if (event == 6)
    {
      outroStopped = true;
    }
    message = ResourceLoader.getString(STRING_EVENTS + event);
    messageStart = System.currentTimeMillis();
  }

  protected final void keyPressed(int keyCode)
  {
    // Any key starts the next race once the outro has stopped. Before that the outro ignores keys.
    if (outroStopped)
    {
      nextRace = true;
    }
    else if (!outro && scene != null)
    {
      scene.keyPressed(sceneAction(keyCode));
    }
  }

  protected final void keyReleased(int keyCode)
  {
    if (!outro && scene != null)
    {
      scene.keyReleased(sceneAction(keyCode));
    }
  }

  // RaceScene's actions: 3 steers left, 4 right, 5 fires the nitro.
  private int sceneAction(int keyCode)
  {
    switch (getGameAction(keyCode))
    {
      case LEFT:
        return 3;
      case RIGHT:
        return 4;
      case FIRE:
        return 5;
      default:
        // Any other key passes 0 to the scene.
        return 0;
    }
  }
}
