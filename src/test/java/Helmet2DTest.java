/*
 * Drives Helmet2D by hand on the emulated device, calling startRace, tick and keyPressed itself
 * without starting its thread. One case puts the player past the finish line and follows the outro
 * to the key that starts the next race. The other keeps the player clear of the rivals until the
 * outro begins, and expects first place. Each case calls startRace first, because startRace is
 * what resets the static finish and outro flags that a run before it may have left set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class Helmet2DTest
{
  @Test
  public void finishLeadsToTheOutroAndAKeyToTheNextRace() throws Exception
  {
    TestSupport.start();
    ResourceLoader.init();
    Helmet2D game = new Helmet2D();
    game.startRace();
    Image screen = Image.createImage(game.getWidth(), game.getHeight());
    // The scene's own array, so writes here move the player inside the race; row 0 is the player.
    int[][] racers = (int[][]) TestSupport.field(game.scene, "racers");
    // The player passes the finish line ahead of every rival:
    racers[0][1] = game.scene.getFinishLine() + 1;
    game.tick(16);
    assertTrue(game.outro);
    assertEquals(1, game.place);
    int fire = game.getKeyCode(Canvas.FIRE);
    // About 5000 ms of ticks. The outro has not stopped yet, so keyPressed neither sets nextRace
    // nor passes the key to the scene.
    for (int t = 0; t < 5000; t += 16)
    {
      game.tick(16);
    }
    game.scene.render(screen.getGraphics());
    // Before the outro stops, keys do nothing:
    game.keyPressed(fire);
    game.tick(16);
    assertTrue(game.outro);
    // A further 6000 ms lets the outro stop. The next key then sets nextRace, and the tick after
    // it starts theme (0 + 1) % 3 = 1 on level 1.
    for (int t = 0; t < 6000; t += 16)
    {
      game.tick(16);
    }
    game.keyPressed(fire);
    game.tick(16);
    assertFalse(game.outro);
    assertEquals(1, game.theme);
    assertEquals(1, game.level);
  }

  @Test
  public void cleanRaceIsWon() throws Exception
  {
    TestSupport.start();
    ResourceLoader.init();
    Helmet2D game = new Helmet2D();
    game.startRace();
    // With the static event table emptied after setup, the race has no objects left to place on
    // the road.
    RaceScene.trackEvents = new int[0];
    int[][] racers = (int[][]) TestSupport.field(game.scene, "racers");
    // The player keeps 500 right of the road's middle, beside the rivals' lanes:
    while (!game.outro)
    {
      // Set again before every tick, so neither curves nor contact can pull the player back into
      // the rivals' lanes.
      racers[0][0] = RaceScene.terrainCurve(racers[0][1]) + 500;
      game.tick(16);
    }
    assertEquals(1, game.place);
  }
}
