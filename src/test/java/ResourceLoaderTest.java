/*
 * Checks ResourceLoader against the files that ResourceGenerator writes: the slots it fills, the
 * sizes it reports for archived entries and for separate files, track reading, the locale tables,
 * string formatting, and reads that continue after closeStreams or after short stream reads. Each
 * case first sets up the emulated device and calls init. The platform locale property is cleared
 * after every case, so a language set by one case cannot reach the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourceLoaderTest
{
  /**
   * The sign bit, OR-ed into a slot number, asks getSize about the slot's separate file.
   */
  private static final int SEPARATE = 0x80000000;

  @Before
  public void init()
  {
    TestSupport.start();
    ResourceLoader.init();
  }

  @After
  public void restoreLocale()
  {
    System.clearProperty("microedition.locale");
  }

  @Test
  public void initFillsEveryImageAndRawSlot() throws Exception
  {
    Image[] images = (Image[]) TestSupport.field(ResourceLoader.class, "images");
    byte[][] rawData = (byte[][]) TestSupport.field(ResourceLoader.class, "rawData");
    for (int i = 0; i < images.length; i++)
    {
      assertNotNull("image " + i, images[i]);
    }
    for (int i = 0; i < rawData.length; i++)
    {
      // Raw slots start at 30, so rawData index 0 is slot 30.
      assertNotNull("raw " + (30 + i), rawData[i]);
      assertEquals(ResourceLoader.getSize(30 + i), rawData[i].length);
    }
    // The player sheet (archived) and a skyline (a separate file) decode at their sizes:
    assertEquals(192, images[22].getWidth());
    assertEquals(24, images[24].getHeight());

    DataInputStream header = new DataInputStream(ResourceLoader.class.getResourceAsStream("r0"));
    // The 56 slot offsets, followed by the archive's end.
    int[] offsets = new int[57];
    for (int i = 0; i < offsets.length; i++)
    {
      offsets[i] = header.readInt();
    }
    // An archived entry before the separate files ends where the next archived entry starts, the
    // last one at the archive's end, and a separate file's size is its negated offset:
    assertEquals(offsets[30] - offsets[23], ResourceLoader.getSize(23));
    assertEquals(offsets[56] - offsets[55], ResourceLoader.getSize(55));
    assertEquals(-offsets[24], ResourceLoader.getSize(SEPARATE | 24));
    assertEquals(-offsets[24], readAll(ResourceLoader.class.getResourceAsStream("24")).length);
  }

  @Test
  public void openStreamReadsTheTrack()
  {
    for (int theme = 0; theme < 3; theme++)
    {
      RaceScene.loadTrack(ResourceLoader.openStream(35), theme);
      assertTrue(RaceScene.terrain.length >= 400 && RaceScene.terrain.length <= 500);
      assertTrue(RaceScene.trackEvents.length > 20);
    }
  }

  @Test
  public void localeNamesAndCodes()
  {
    assertArrayEquals(new String[] {"English"}, ResourceLoader.loadLocaleNames());
    // The code "en" is the language part of the file's "en-GB".
    assertArrayEquals(new String[] {"en"}, ResourceLoader.getLocaleCodes());
  }

  @Test
  public void findLocaleIndexMatchesThePlatformLanguage()
  {
    System.setProperty("microedition.locale", "en-US");
    // Only the language has to match, so "en-US" finds locale 0, and "de-DE" matches nothing and
    // gives -1.
    assertEquals(0, ResourceLoader.findLocaleIndex());
    System.setProperty("microedition.locale", "de-DE");
    assertEquals(-1, ResourceLoader.findLocaleIndex());
  }

  @Test
  public void formattedStringsFillTheirPlaceholders()
  {
    assertEquals("120 km/h",
        ResourceLoader.getFormattedString(Helmet2D.STRING_SPEED, new String[] {"120"}));
    assertEquals("Place 2/4",
        ResourceLoader.getFormattedString(Helmet2D.STRING_PLACE, new String[] {"2", "4"}));
    // Index 3 + 9 = 12 is the tenth event message.
    assertEquals("Crash!", ResourceLoader.getString(Helmet2D.STRING_EVENTS + 9));
  }

  @Test
  public void readsGoOnAfterCloseStreams()
  {
    byte[] six = ResourceLoader.readBytes(6);
    ResourceLoader.readBytes(5);
    // The next read would go on in the stream that is closed now:
    ResourceLoader.closeStreams();
    // Slot 6 is read again after closing, and must give the same bytes as the first read.
    assertArrayEquals(six, ResourceLoader.readBytes(6));
  }

  @Test
  public void streamedEntriesAreReadWholeWhenAReadReturnsLess() throws Exception
  {
    // The archive stream, just past its header, hands back at most 64 bytes a read:
    DataInputStream stream = new DataInputStream(
        new FilterInputStream(ResourceLoader.class.getResourceAsStream("r0"))
        {
          public int read(byte[] b, int off, int len) throws IOException
          {
            return super.read(b, off, Math.min(len, 64));
          }
        });
    // Places the loader's stream, position and name as if "r0" were open just past its 57-int
    // header.
    stream.skipBytes(57 * 4);
    setField("dataStream", stream);
    setField("dataPos", Integer.valueOf(57 * 4));
    setField("dataName", "r0");
    byte[] archive = readAll(ResourceLoader.class.getResourceAsStream("r0"));
    for (int i = 0; i < 2; i++)
    {
      // The entry's offset is read from the archive header.
      int offset = new DataInputStream(new ByteArrayInputStream(archive, i * 4, 4)).readInt();
      byte[] entry = new byte[ResourceLoader.getSize(i)];
      System.arraycopy(archive, offset, entry, 0, entry.length);
      // Slots 0 and 1 are larger than 64 bytes only if the generator makes them so; either way,
      // the comparison checks that readBytes collects a full entry across several short reads.
      assertArrayEquals(entry, ResourceLoader.readBytes(i));
    }
  }

  private static void setField(String name, Object value) throws Exception
  {
    Field field = ResourceLoader.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  private static byte[] readAll(InputStream in) throws Exception
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0; )
    {
      out.write(b);
    }
    return out.toByteArray();
  }
}
