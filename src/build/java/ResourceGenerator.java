import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder named by its argument (the build runs it at
 * generate-resources): the config "p", the resource archive "r0" with the skylines as the separate
 * files "24" to "29", and the English locale "l0". All art is placeholder: solid blocks of one
 * colour.
 */
public final class ResourceGenerator
{
  /**
   * Number of slots. The archive header holds SLOTS + 1 ints, the last one being the archive's
   * end, so 57 ints or 228 bytes.
   */
  private static final int SLOTS = 56;
  // Slots stored as separate resource files: the far and near skylines of themes 0, 1 and 2.
  private static final int FIRST_SEPARATE = 24;
  /**
   * Inclusive: slots 24 to 29 are six files, two skylines for each of the three themes.
   */
  private static final int LAST_SEPARATE = 29;

  // Palette colours as 0xRRGGBB; colour 0 is transparent.
  private static final int[] PALETTE = {0x000000, 0xffdd00, 0x8b5a2b, 0x808080, 0x2040e0, 0x20c040,
      0xa030c0, 0xc8b48c, 0xe0e0e0, 0xff8000, 0x202020, 0xe02020, 0x30a0a0, 0xf0f0a0};

  // Paletted sprites of slots 40 to 55: width, height and palette colour.
  private static final int[][] SPRITES = {{16, 16, 1}, {24, 20, 2}, {8, 8, 3}, {32, 24, 4},
      {32, 24, 5}, {32, 24, 6}, {32, 24, 4}, {32, 24, 5}, {32, 24, 6}, {8, 8, 7}, {8, 8, 8},
      {12, 12, 9}, {32, 6, 10}, {40, 28, 11}, {40, 28, 12}, {40, 28, 13}};

  // Track sections of themes 0, 1 and 2: entries, curve delta and slope delta per entry.
  private static final int[][][] TRACKS = {
      {{20, 0, 0}, {24, 3, 0}, {16, 0, 0}, {24, -3, 1}, {20, 0, -1}, {30, -2, 0}, {20, 0, 2},
          {20, 0, -2}, {30, 2, 0}, {16, 0, 0}, {24, 4, 0}, {24, -4, 0}, {20, 0, 1}, {20, 1, -1},
          {20, -1, 0}, {30, 0, 0}, {20, -2, 2}, {20, 2, -2}, {52, 0, 0}},
      {{20, 0, 0}, {20, -3, 0}, {20, 3, 2}, {20, 0, -2}, {16, 0, 0}, {30, 2, 1}, {30, -2, -1},
          {20, 0, 3}, {20, 0, -3}, {24, -4, 0}, {24, 4, 0}, {16, 0, 0}, {20, 2, -1}, {20, -2, 1},
          {30, 3, 0}, {30, -3, 0}, {20, 0, 2}, {20, 0, -2}, {50, 0, 0}},
      {{20, 0, 0}, {30, 4, 0}, {30, -4, 0}, {20, 0, -2}, {20, 0, 2}, {24, -3, 1}, {24, 3, -1},
          {16, 0, 0}, {20, 2, 3}, {20, -2, -3}, {30, -1, 0}, {30, 1, 0}, {20, 0, 1}, {20, 0, -1},
          {24, 3, 0}, {24, -3, 0}, {20, 0, 0}, {16, 0, 2}, {16, 0, -2}, {46, 0, 0}}};

  // English strings: the HUD texts, then the messages of RaceScene's events 0 to 10.
  private static final String[] STRINGS = {"%U km/h", "Place %0U/%1U", "%U m", "Finish!",
      "Jump!", "Landed", "Nitro ready: FIRE", "Nitro!", "Bump!", "Press a key", "Race over",
      "Ramp ahead", "Crash!", "Off the road"};

  public static void main(String[] args) throws IOException
  {
    // Fails with ArrayIndexOutOfBoundsException when no folder is given. mkdirs also creates
    // missing parents and leaves an existing folder alone.
    File dir = new File(args[0]);
    dir.mkdirs();

    ByteArrayOutputStream config = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(config);
    // Tag 2: the locale index.
    out.writeByte(2);
    // Written with writeUTF, so a two-byte length comes first. Config.getInt(2) parses this "0" as
    // the number 0.
    out.writeUTF("0");
    write(dir, "p", config);

    byte[][] entries = new byte[SLOTS][];
    // Slots 0 to 21 are read by nothing: one pixel each.
    for (int i = 0; i < 22; i++)
    {
      entries[i] = png(1, 1, 0x404040, 0, 0, 1, 1);
    }
    // The player sheet: six frames of 32 x 24 side by side, the block further right as the lean
    // grows.
    BufferedImage sheet = new BufferedImage(6 * 32, 24, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = sheet.createGraphics();
    g.setColor(new Color(0xd01010));
    for (int frame = 0; frame < 6; frame++)
    {
      // The shift frame * 8 / 5 runs from 0 to 8. Frame 5's block starts at 5 * 32 + 8 + 8 = 176
      // and ends at 192, the sheet's right edge, so a larger lean would clip.
      g.fillRect(frame * 32 + 8 + frame * 8 / 5, 4, 16, 20);
    }
    g.dispose();
    entries[22] = png(sheet);
    // The boost image:
    entries[23] = png(32, 24, 0xff6000, 8, 4, 16, 20);
    // Far and near skylines of themes 0, 1 and 2:
    int[] skylines = {0x506070, 0x406030, 0xa07040, 0x705020, 0x303050, 0x204030};
    for (int i = 0; i < 6; i++)
    {
      // Even i is the far skyline, 24 high; odd i is the near one, 12 high. ResourceLoaderTest
      // expects slot 24 to be 24 high.
      int height = (i & 1) == 0 ? 24 : 12;
      entries[24 + i] = png(64, height, skylines[i], 0, 0, 64, height);
    }
    // Raw slots read by nothing:
    for (int i = 30; i < 39; i++)
    {
      // Placeholders for slots 30 to 38, one zero byte each. Slot 35 is replaced by the track data
      // next.
      entries[i] = new byte[1];
    }
    entries[35] = track();
    // The palette, three bytes a colour: blue, green, red.
    entries[39] = new byte[PALETTE.length * 3];
    for (int i = 0; i < PALETTE.length; i++)
    {
      // The casts keep the low 8 bits of each shift, so 0xffdd00 is stored as 0x00, 0xdd, 0xff.
      entries[39][i * 3] = (byte) PALETTE[i];
      entries[39][i * 3 + 1] = (byte) (PALETTE[i] >> 8);
      entries[39][i * 3 + 2] = (byte) (PALETTE[i] >> 16);
    }
    for (int i = 0; i < SPRITES.length; i++)
    {
      entries[40 + i] = sprite(SPRITES[i][0], SPRITES[i][1], SPRITES[i][2]);
    }

    // r0: the offsets of slots 0 to 55, then the archive's end; a separate file's slot holds its
    // size negated.
    ByteArrayOutputStream archive = new ByteArrayOutputStream();
    out = new DataOutputStream(archive);
    // The first archived entry starts right after the header: 57 * 4 = 228.
    int offset = (SLOTS + 1) * 4;
    for (int i = 0; i < SLOTS; i++)
    {
      if (i >= FIRST_SEPARATE && i <= LAST_SEPARATE)
      {
        // A separate file takes no room in the archive, so the offset does not advance. The sign
        // alone tells the reader the slot is a file.
        out.writeInt(-entries[i].length);
        write(dir, "" + i, entries[i]);
      }
      else
      {
        out.writeInt(offset);
        offset += entries[i].length;
      }
    }
    // The end offset lets the reader size the last archived entry as end minus its offset.
    out.writeInt(offset);
    for (int i = 0; i < SLOTS; i++)
    {
      // Entries must be written in the same order their offsets were counted, with the separate
      // slots skipped in both loops.
      if (i < FIRST_SEPARATE || i > LAST_SEPARATE)
      {
        out.write(entries[i]);
      }
    }
    write(dir, "r0", archive);

    write(dir, "l0", locale("en-GB", "English", STRINGS));
  }

  // A PNG of the given size, transparent but for one block of colour:
  private static byte[] png(int width, int height, int rgb, int x, int y, int w, int h)
      throws IOException
  {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int row = y; row < y + h; row++)
    {
      for (int col = x; col < x + w; col++)
      {
        image.setRGB(col, row, 0xff000000 | rgb);
      }
    }
    return png(image);
  }

  private static byte[] png(BufferedImage image) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, "png", bytes);
    return bytes.toByteArray();
  }

  // Palette indices row by row, then the width and height as 16-bit values:
  private static byte[] sprite(int width, int height, int colour)
  {
    // A 40 x 28 sprite gives 1120 index bytes plus the trailer 0x00, 0x28, 0x00, 0x1c, both values
    // big-endian.
    byte[] data = new byte[width * height + 4];
    java.util.Arrays.fill(data, 0, width * height, (byte) colour);
    data[width * height] = (byte) (width >> 8);
    data[width * height + 1] = (byte) width;
    data[width * height + 2] = (byte) (height >> 8);
    data[width * height + 3] = (byte) height;
    return data;
  }

  /**
   * One byte, an int a track giving how far past that int its record starts, then the records:
   * the entry count, a byte an entry (curve delta + 8 in the low nibble, slope delta + 8 in the
   * high one), an empty table, and the events.
   */
  private static byte[] track() throws IOException
  {
    byte[][] records = new byte[TRACKS.length][];
    for (int t = 0; t < TRACKS.length; t++)
    {
      ByteArrayOutputStream record = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(record);
      int count = 0;
      for (int[] section : TRACKS[t])
      {
        count += section[0];
      }
      out.writeShort(count);
      for (int[] section : TRACKS[t])
      {
        for (int n = 0; n < section[0]; n++)
        {
          // Each delta must lie in -8..7 to fit its nibble. Curve 3 with slope -1 packs as 7 << 4
          // | 11 = 0x7b.
          out.writeByte((section[2] + 8) << 4 | (section[1] + 8));
        }
      }
      out.writeShort(0);
      // An object every 12 entries from entry 24 to the finish, about 56 entries before the end:
      int events = (count - 56 - 24) / 12;
      out.writeShort(events);
      for (int n = 0; n < events; n++)
      {
        // The track index shifts the type cycle, so each theme starts its objects on a different
        // type.
        int type = new int[] {3, 2, 1, 2}[(n + t) & 3];
        // The test n % 7 comes first, so an n matching both tests gets level 1.
        int minLevel = n % 7 == 6 ? 1 : n % 11 == 10 ? 2 : 0;
        if (n == events / 2)
        {
          // The bonus pickup:
          type = 3;
          minLevel = 4;
        }
        // The first delay counts from the track's start; every later one counts from the previous
        // event.
        out.writeByte(n == 0 ? 24 : 12);
        out.writeByte(type);
        out.writeByte(minLevel);
        // Fourth byte: type 1 always takes 5, the lane RaceSceneTest calls the centre one. Other
        // types cycle through 4, 5 and 6.
        out.writeByte(type == 1 ? 5 : 4 + n % 3);
      }
      records[t] = record.toByteArray();
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    int start = 0;
    for (int t = 0; t < records.length; t++)
    {
      // The offset counts from the end of this int: the ints still to come, then the records
      // before this one. With two tracks and a 2-byte first record this gives 4, then 2.
      out.writeInt((records.length - 1 - t) * 4 + start);
      start += records[t].length;
    }
    for (byte[] record : records)
    {
      out.write(record);
    }
    return bytes.toByteArray();
  }

  /**
   * The locale code (five characters) and name, the byte offset of each of the 223 strings from
   * the start of the file, then the strings; those that no code reads are empty.
   */
  private static ByteArrayOutputStream locale(String code, String name, String[] strings)
      throws IOException
  {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(text);
    int[] offsets = new int[223];
    // writeUTF prefixes two length bytes, and length() matches the byte count only for ASCII. For
    // "en-GB" and "English": 2 + 5 + 2 + 7 + 892 = 908.
    int header = 2 + code.length() + 2 + name.length() + offsets.length * 4;
    for (int i = 0; i < offsets.length; i++)
    {
      // Taken before the write, so it is the offset where this string's length prefix starts.
      offsets[i] = header + out.size();
      // An empty string still takes its two length bytes, so the offsets of unused indices step by
      // 2.
      out.writeUTF(i < strings.length ? strings[i] : "");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out = new DataOutputStream(bytes);
    out.writeUTF(code);
    out.writeUTF(name);
    for (int offset : offsets)
    {
      out.writeInt(offset);
    }
    // The text must come right after the offset table, since its offsets were computed from the
    // header size.
    text.writeTo(out);
    return bytes;
  }

  private static void write(File dir, String name, ByteArrayOutputStream bytes) throws IOException
  {
    write(dir, name, bytes.toByteArray());
  }

  private static void write(File dir, String name, byte[] bytes) throws IOException
  {
    // Replaces any existing file. The stream is closed even when the write fails.
    try (OutputStream out = new FileOutputStream(new File(dir, name)))
    {
      out.write(bytes);
    }
  }
}
