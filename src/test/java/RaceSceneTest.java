/*
 * Checks RaceScene through a race set up by Helmet2D, so key presses go through its mapping of
 * game actions to scene actions. The scene's private racers table is reached through reflection,
 * and rows of it are set by hand. The shared static track tables are replaced to place one chosen
 * object, or none. These cases cover drawing, steering, the nitro pickup, ramps, obstacles, how
 * rivals and traffic move, how events are filtered by level, the random helper, the PNG encoder
 * and the track reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RaceSceneTest
{
  private Helmet2D game;
  private RaceScene scene;
  private int[][] racers;

  @Before
  public void startRace() throws Exception
  {
    TestSupport.start();
    ResourceLoader.init();
    game = new Helmet2D();
    game.startRace();
    scene = game.scene;
    // Row 0 is the player, rows 1 to 3 the rivals, and rows 4 to 6 the three traffic cars.
    racers = (int[][]) TestSupport.field(scene, "racers");
  }

  // Puts the track's only object of the given type, in the centre lane, two entries on:
  private static void placeObject(int type)
  {
    // One event packed as the reader builds them: the type from bit 20, the lane from bit 16, and
    // the entry in the low bits.
    RaceScene.trackEvents = new int[] {type << 20 | 5 << 16 | 2};
  }

  private void drive(int ms)
  {
    for (int t = 0; t < ms; t += 16)
    {
      scene.update(16);
    }
  }

  /**
   * Goes through Helmet2D rather than the scene, so this exercises the mapping of LEFT, RIGHT and
   * FIRE as well.
   */
  private void key(boolean press, int gameAction)
  {
    if (press)
    {
      game.keyPressed(game.getKeyCode(gameAction));
    }
    else
    {
      game.keyReleased(game.getKeyCode(gameAction));
    }
  }

  @Test
  public void renderDrawsRoadAndSky()
  {
    Image screen = Image.createImage(game.getWidth(), game.getHeight());
    scene.render(screen.getGraphics());
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, game.getWidth() / 2, 10, 1, 1);
    // Theme 0's sky:
    assertEquals(0x4caefe, pixel[0] & 0xffffff);
    screen.getRGB(pixel, 0, 1, 20, game.getHeight() - 5, 1, 1);
    // The road near the bottom is dark grey:
    assertTrue((pixel[0] & 0x808080) == 0);
  }

  @Test
  public void steeringMovesThePlayerSideways()
  {
    key(true, Canvas.LEFT);
    // Holding left for 1000 ms must leave the player more than 100 left of the road's middle. The
    // right key, held for 2000 ms, must then carry the player past the middle to more than 100 on
    // the other side.
    drive(1000);
    key(false, Canvas.LEFT);
    assertTrue(racers[0][0] < RaceScene.terrainCurve(racers[0][1]) - 100);
    key(true, Canvas.RIGHT);
    drive(2000);
    assertTrue(racers[0][0] > RaceScene.terrainCurve(racers[0][1]) + 100);
  }

  @Test
  public void pickupThenFireLiftsTheSpeedPastTopSpeed()
  {
    placeObject(3);
    // One second of driving reaches the pickup two entries ahead, so the fire that follows has
    // nitro to spend.
    drive(1000);
    key(true, Canvas.FIRE);
    int top = 0;
    // The boost lasts 3000 ms, driven beside the rivals' lanes so as not to bump them:
    for (int t = 0; t < 3000; t += 16)
    {
      racers[0][0] = RaceScene.terrainCurve(racers[0][1]) + 500;
      scene.update(16);
      top = Math.max(top, scene.getPlayerSpeed());
    }
    // 27000 is the player's top speed without a boost.
    assertTrue(top > 27000);
  }

  @Test
  public void rampGivesAJumpAndALanding()
  {
    placeObject(1);
    // Drives until the jump flag in column 7 is set, then drives until it clears again, keeping
    // the greatest height above the terrain seen along the way.
    for (int t = 0; t < 5000 && racers[0][7] == 0; t += 16)
    {
      scene.update(16);
    }
    assertEquals(1, racers[0][7]);
    int top = 0;
    for (int t = 0; t < 5000 && racers[0][7] == 1; t += 16)
    {
      scene.update(16);
      top = Math.max(top, racers[0][2] - RaceScene.terrainHeight(racers[0][1]));
    }
    assertTrue(top > 0);
    assertEquals(0, racers[0][7]);
    // On landing, the height is back on the terrain's height at the player's position.
    assertEquals(RaceScene.terrainHeight(racers[0][1]), racers[0][2]);
  }

  @Test
  public void obstacleHalvesTheSpeed()
  {
    placeObject(2);
    int before;
    // The loop stops on the first tick at which the speed does not rise, which is the tick of the
    // hit.
    do
    {
      before = scene.getPlayerSpeed();
      scene.update(16);
    }
    while (scene.getPlayerSpeed() > before);
    // The tick's acceleration of 400 * 16 >> 6 comes first:
    assertEquals(before + 100 >> 1, scene.getPlayerSpeed());
  }

  @Test
  public void rivalsAdvanceAndTrafficRespawnsAhead()
  {
    int[] start = scene.getRacerPositions();
    boolean[] ahead = new boolean[3];
    for (int t = 0; t < 12000; t += 16)
    {
      scene.update(16);
      for (int n = 0; n < ahead.length; n++)
      {
        // Records whether each traffic car has ever been ahead of the player during the 12
        // seconds.
        ahead[n] |= racers[4 + n][1] > racers[0][1];
      }
    }
    for (int n = 1; n < start.length; n++)
    {
      // Every rival must cover more than 100000 units of track in 12 seconds.
      assertTrue(scene.getRacerPositions()[n] > start[n] + 100000);
    }
    for (int n = 0; n < ahead.length; n++)
    {
      assertTrue("traffic car " + n, ahead[n]);
    }
  }

  @Test
  public void aRivalBumpsTrafficPastAnIdleTrafficCar()
  {
    RaceScene.trackEvents = new int[0];
    // Traffic car 4 stays off the road, and car 5 comes on at the next tick:
    racers[4][12] = 100000;
    racers[5][12] = -1;
    scene.update(16);
    // Rival 3 is put on car 5, in its lane, both close ahead of the player:
    racers[5][1] = racers[3][1] = racers[0][1] + 5000;
    racers[3][0] = racers[5][0];
    racers[3][19] = racers[3][20] = racers[5][19];
    scene.update(16);
    // The rival is expected to end up 512 behind the car it ran into.
    assertEquals(racers[5][1] - 512, racers[3][1]);
  }

  @Test
  public void eventsAboveTheLevelWaitUnlessTheyAreBonusPickups() throws Exception
  {
    // Each event packs the minimum level from bit 28. From low to high bits, they are: a level 2
    // obstacle at entry 3, a level 1 obstacle at entry 4, and a level 4 pickup at entry 5.
    int[] events = {2 << 28 | 2 << 20 | 5 << 16 | 3, 1 << 28 | 2 << 20 | 4 << 16 | 4,
        4 << 28 | 3 << 20 | 6 << 16 | 5};
    for (int bonus = 0; bonus < 2; bonus++)
    {
      RaceScene race = new RaceScene(0, 0, 176, 220);
      // This race is on level 1; the last argument turns bonus pickups on in the second pass only.
      race.setup(0, new int[] {1, 2, 3}, new int[] {70, 73, 76}, 0, false, false, false, 1,
          bonus == 1);
      for (int stage = 1; stage <= 4; stage++)
      {
        race.setStage(stage);
      }
      RaceScene.trackEvents = events;
      race.update(16);
      int[][] objects = (int[][]) TestSupport.field(race, "trackObjects");
      // The level 2 obstacle is passed over for the level 1 one at entry 4:
      assertEquals(2, objects[0][3]);
      // Object positions are the entry times 4096, so entry 4 gives 16384.
      assertEquals(4 << 12, objects[0][1]);
      // The level 4 pickup is placed only when bonus pickups are on; otherwise the second slot
      // keeps type 0.
      assertEquals(bonus == 1 ? 3 : 0, objects[1][3]);
    }
  }

  @Test
  public void randomStaysWithinZeroToMax()
  {
    boolean[] seen = new boolean[3];
    for (int n = 0; n < 3000; n++)
    {
      int value = RaceScene.random(2);
      assertTrue(value >= 0 && value <= 2);
      seen[value] = true;
    }
    // Both ends being seen shows that the bound 2 is included, not excluded.
    assertTrue(seen[0] && seen[2]);
  }

  @Test
  public void encodePngDecodesAtItsSize()
  {
    // Palette keys hold red, green and blue in bits 24, 16 and 8:
    int[] palette = {0, 0x11223300, 0xaabbcc00};
    byte[] pixels = {0, 1, 2, 1, 2, 2, 1, 0, 0, 0, 2, 1, 1, 1, 1};
    byte[] png = RaceScene.encodePng(palette, pixels, 5, 3);
    Image image = Image.createImage(png, 0, png.length);
    assertEquals(5, image.getWidth());
    assertEquals(3, image.getHeight());
    int[] argb = new int[15];
    image.getRGB(argb, 0, 5, 0, 0, 5, 3);
    // Index 0 decodes with zero alpha.
    assertEquals(0, argb[0] >>> 24);
    assertEquals(0xff112233, argb[1]);
    // Pixel 10 holds index 2.
    assertEquals(0xffaabbcc, argb[14 - 4]);
  }

  @Test
  public void loadTrackReadsTheChosenRecord() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    // Track 0's record is 2 bytes long, right after the two ints; track 1's follows it.
    out.writeInt(4);
    out.writeInt(2);
    out.writeShort(0);
    out.writeShort(2);
    // Curve +2, slope -1; then curve -8, slope +7:
    out.writeByte(7 << 4 | 10);
    out.writeByte(15 << 4 | 0);
    out.writeShort(1);
    out.writeByte(9);
    out.writeShort(9);
    out.writeShort(2);
    out.write(new byte[] {3, 2, 1, 6, 2, 7});
    RaceScene.loadTrack(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1);
    assertEquals(2, RaceScene.terrain.length);
    // Terrain entries add up: the curve times 64 goes in the high half and the slope times 256 in
    // the low half. So 2 × 64 = 128 and -1 × 256 = -256. Then 128 + (-8 × 64) = -384 and -256 + 7
    // × 256 = 1536.
    assertEquals(128 << 16 | -256 & 0xffff, RaceScene.terrain[0]);
    assertEquals(-384 << 16 | 1536, RaceScene.terrain[1]);
    assertEquals(1 << 28 | 2 << 20 | 6 << 16 | 3, RaceScene.trackEvents[0]);
    // The entry field adds up as well: the first event is at 3, the second at 3 + 2 = 5.
    assertEquals(7 << 20 | 5, RaceScene.trackEvents[1]);
  }
}
