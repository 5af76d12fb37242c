/*
 * Loads packed application resources and locale strings from JAR resources and caches them in
 * static arrays. init must run first: it reads tagged configuration values, reads an offset table
 * from resource "r0", and loads images and small byte arrays from numbered "r" archives or from
 * separate resources. It then loads the locale picked by Config.getInt(2). Entries are addressed
 * by an int whose low 15 bits pick the offset-table slot, bits 16 to 30 the archive number and bit
 * 31 a separate resource, with -1 meaning none. readBytes keeps one archive stream open and skips
 * forward to serve later entries without reopening, and getFormattedString does the same over the
 * locale file.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * All state is static; the single instance is used only to reach getClass().getResourceAsStream,
 * and init creates it, so every method that opens a resource needs init to have run first.
 */
public final class ResourceLoader
{
  // Constants:
  private static final String configName = "p";
  /**
   * Locale files are named this prefix plus the locale number, and loadLocaleNames stops at the
   * first missing number.
   */
  private static final String localePrefix = "l";
  
  // Singleton instance:
  private static ResourceLoader instance;

  /**
   * Slots 0-29 are images, 30-55 raw arrays, and slot 56 plus an archive number holds that
   * archive's end offset; a negative value marks a separate resource of that many bytes, and zero
   * marks the first entry of the next archive.
   */
  private static int[] offsets;
  /**
   * Byte offset of each string from the start of the current locale file, used to seek or skip to
   * a string.
   */
  private static int[] stringOffsets;
  
  /**
   * Position of dataStream within archive dataName after the last read, or -2 when the stream may
   * not be reused; readBytes only skips forward from here.
   */
  private static int dataPos = -2;
  private static DataInputStream dataStream;
  /**
   * readBytes compares this name so it never skips within the wrong archive.
   */
  private static String dataName;
  
  /**
   * Index of the string at whose start stringStream stands, or -2 when the stream must be
   * reopened.
   */
  private static int stringPos = -2;
  private static DataInputStream stringStream;

  // GUI resources:
  private static Image[] images;
  private static String[] strings;

  // Holds some commonly used small raw arrays in memory:
  private static byte[][] rawData;

  private static String[] localeNames;
  private static String[] localeCodes;
  
  /**
   * getFormattedString reopens this locale's file; it is set only after loadLocale reads a file
   * without error.
   */
  private static int localeIndex = 0;

  private ResourceLoader()
  {
    super();
  }

  public static final void init()
  {
    if (instance == null)
    {
      instance = new ResourceLoader();
    }
    // Any exception ends init silently, leaving the tables after that point unfilled.
    try
    {
      // loadConfig runs first so the Config fields are filled before the rest of init.
      loadConfig();
      
      dataName = "r0";
      // The stream is left just past the table, and is replaced as soon as an entry from another
      // archive is read.
      dataStream = new DataInputStream(instance.getClass().getResourceAsStream(dataName));
      
      // Read file offsets:
      offsets = new int[57];
      for (int i = 0; i < offsets.length; i++)
      {
        offsets[i] = dataStream.readInt();
      }
      // 57 ints of 4 bytes each, so the header ends at byte 228.
      dataPos = offsets.length * 4;
      
      // Archive index, advanced at each entry whose offset is zero:
      int catIndex = 0;
      images = new Image[30];
      // Now load the images stored in the archives:
      for (int i = 0; i < images.length; i++)
      {
        // Archived entries are read in table order so each readBytes call can skip forward in the
        // open archive; separate resources wait for the later loops because reading one closes
        // that stream.
        if (offsets[i] >= 0)
        {
          // Example: offsets 0, 512, 0 put entries 0 and 1 in archive 1 and entry 2 in archive 2,
          // at byte 0 of each.
          if (offsets[i] == 0)
          {
            catIndex++;
          }
          images[i] = loadImage(catIndex << 16 | i);
        }
      }
      
      // Now load the arrays stored in the archives:
      rawData = new byte[26][];
      // catIndex carries over from the image loop, so archive numbering continues across both
      // groups.
      for (int i = 30; i < 30 + rawData.length; i++)
      {
        if (offsets[i] >= 0)
        {
          if (offsets[i] == 0)
          {
            catIndex++;
          }
          // The rawData slot is still null here, so readBytes reads from the archive instead of
          // returning the cache.
          rawData[i - 30] = readBytes(catIndex << 16 | i);
        }
      }
      
      // Now load the images stored as separate resources:
      for (int i = 0; i < images.length; i++)
      {
        if (offsets[i] < 0)
        {
          // Bit 31 makes readBytes and getSize treat the entry as a resource named by its slot
          // number, sized by the negated table value.
          images[i] = loadImage(0x80000000 | i);
        }
      }
      
      // Now load the raw data stored as separate resources:
      for (int i = 30; i < 30 + rawData.length; i++)
      {
        if (offsets[i] < 0)
        {
          rawData[i - 30] = readBytes(0x80000000 | i);
        }
      }
      
      // Cleared before the string tables are sized: 223 strings with one offset each.
      stringPos = -2;
      strings = new String[223];
      stringOffsets = new int[223];
      loadLocale(Config.getInt(2));
    }
    catch (Exception e) { }
  }

  /**
   * Returns an entry's bytes: the cached array for raw slots 30 and up when present, else a read
   * from its archive or separate resource; null for -1 or on any read failure.
   */
  public static final byte[] readBytes(int index)
  {
    byte[] data = null;
    if (index != -1)
    {
      // Check for memory resident array:
      if ((index & 0x7FFF) >= 30)
      {
        data = rawData[(index & 0x7FFF) - 30];
      }
      if (data == null)
      {
        try
        {
          DataInputStream stream;
          // Masking bit 31 before the shift keeps the sign bit out of the archive number; for
          // example 0x00020005 is slot 5 of archive "r2".
          int catIndex = (index & 0x7FFFFFFF) >> 16;
          // Streaming mode?
          if (dataPos != -2
              && offsets[index & 0x7FFF] >= dataPos
              && dataName.equals("r" + catIndex)
              && (index & 0x80000000) == 0)
          {
            // Example: dataPos 700 and target offset 900 skip 200 bytes; a target behind dataPos
            // fails the test above and reopens instead.
            dataStream.skipBytes(offsets[index & 0x7FFF] - dataPos);
            stream = dataStream;
          }
          else
          {
            if (dataStream != null)
            {
              dataStream.close();
              dataStream = null;
            }
            dataName = "r" + catIndex;
            // openStream seeks to the entry and resets dataPos, which is set again below once the
            // read completes.
            stream = openStream(index);
          }
          data = new byte[getSize(index)];
          stream.readFully(data);
          if ((index & 0x80000000) == 0)
          {
            // Records that the stream now stands at the end of this entry, for the next forward
            // skip.
            dataPos = offsets[index & 0x7FFF] + data.length;
            dataStream = stream;
          }
          else
          {
            // A separate resource's stream is closed after one read, and streaming stays off.
            dataPos = -2;
            stream.close();
          }
        }
        catch (Exception e) { }
      }
    }
    return data;
  }

  /**
   * Returns a stream positioned at an entry's first byte: over the cached array for a
   * memory-resident raw slot, else a new resource stream; null for -1 or on failure.
   */
  public static final DataInputStream openStream(int index)
  {
    DataInputStream stream = null;
    if (index != -1)
    {
      try
      {
        // Memory resident?
        if ((index & 0x7FFF) >= 30)
        {
          int rawIndex = (index & 0x7FFF) - 30;
          if (rawData[rawIndex] != null)
          {
            stream = new DataInputStream(new ByteArrayInputStream(rawData[rawIndex]));
          }
        }
        if (stream == null)
        {
          // Resource name:
          String name;
          
          // Separate resource file?
          if ((index & 0x80000000) != 0)
          {
            // Separate resources are named by the decimal slot number alone.
            name = "" + (index & 0x7FFF);
          }
          else
          {
            name = "r" + ((index & 0x7FFFFFFF) >> 16);
          }
          stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
          
          // Seek to the entry within the archive:
          if ((index & 0x80000000) == 0)
          {
            // Archive offsets are absolute positions within the archive file.
            stream.skipBytes(offsets[index & 0x7FFF]);
          }
        }
      }
      catch (Exception e) { }
    }
    // Cleared in every case so the next readBytes does not trust dataPos for the held dataStream
    // and reopens instead.
    dataPos = -2;
    return stream;
  }

  /**
   * Returns the cached image when present, otherwise decodes the entry's bytes, giving null if
   * reading or decoding throws; the result is not stored, so only init fills the cache.
   */
  public static final Image loadImage(int index)
  {
    Image image = null;
    if (index != -1 && (image = images[index & 0x7FFF]) == null)
    {
      byte[] data = readBytes(index);
      try
      {
        image = Image.createImage(data, 0, data.length);
      }
      catch (Exception e) { }
    }
    return image;
  }
  
  public static final int getSize(int index)
  {
    int size = 0;
    if (index != -1)
    {
      int pos = index & 0x7fff;
      // Is this entry stored in an archive:
      if ((index & 0x80000000) == 0)
      {
          // Find next index to mark an offset:
          int p;
          // The entry runs up to the next slot with a non-negative offset, passing over separate
          // resources: offsets[3]=512, offsets[4]=-100, offsets[5]=900 give slot 3 a size of 388.
          // When that offset is not larger, as at an archive boundary, or p reaches 56, the
          // archive's end offset is used.
          for (p = pos + 1; offsets[p] < 0; p++) { }
          // Use the start of that file:
          if(p < 56 && offsets[p] > offsets[pos])
          {
            size = offsets[p] - offsets[pos];
          }
          else
          {
            // Last entry of the archive, use the archive's end offset:
            size = offsets[56 + ((index & 0x7fffffff) >> 16)] - offsets[pos];
          }
      }
      else
      {
        // Separate resources store their byte length negated, so -1200 means 1200 bytes.
        size = -offsets[pos];
      }
    }
    return size;
  }

  /**
   * Both positions are reset to -2 so the next read reopens its file.
   */
  public static final void closeStreams()
  {
    try
    {
      if (dataStream != null)
      {
        dataPos = -2;
        dataStream.close();
        dataStream = null;
      }
      if (stringStream != null)
      {
        stringPos = -2;
        stringStream.close();
        stringStream = null;
      }
    }
    catch (Exception e) { }
  }

  /**
   * Reads each locale file's leading code and display name, from l0 upward until a resource is
   * missing; the arrays are cached after the first call, so files are not rescanned.
   */
  public static final String[] loadLocaleNames()
  {
    if (localeNames == null)
    {
      Vector names = new Vector();
      Vector codes = new Vector();
      
      int locale = 0;
      InputStream stream;
      
      try
      {
        while ((stream = instance.getClass().getResourceAsStream(localePrefix + (locale)))
              != null)
        {
          // The shared stringStream field is reused here, which is why stringPos is reset below:
          // it no longer holds a stream positioned in the current locale.
          stringStream = new DataInputStream(stream);
          // Read locale code:
          codes.addElement(stringStream.readUTF());
          // Read locale name:
          names.addElement(stringStream.readUTF());
          stringStream.close();
          stringStream = null;
          locale++;
        }
      }
      catch (IOException e) { }
      localeNames = new String[names.size()];
      for (int i = 0; i < localeNames.length; i++)
      {
        localeNames[i] = (String)names.elementAt(i);
      }
      String localeCode;
      localeCodes = new String[codes.size()];
      for (int i = 0; i < localeCodes.length; i++)
      {
        // Keep the two-letter language code:
        localeCode = (String)codes.elementAt(i);
        // A code "en-US" becomes "en".
        localeCodes[i] = localeCode.substring(0, 2);
      }
      stringPos = -2;
    }
    return localeNames;
  }

  /**
   * Returns the first locale number whose code shares its first two characters with the
   * microedition.locale property, or -1 when the property is absent, no file matches or a read
   * fails.
   */
  public static final int findLocaleIndex()
  {
    int locale = -1;
    try
    {
      int index = 0;
      InputStream stream;
      String localeCode = System.getProperty("microedition.locale");
      if (localeCode != null)
      {
        while ((stream = instance.getClass().getResourceAsStream(localePrefix + index))
              != null)
        {
          stringStream = new DataInputStream(stream);
          String code = stringStream.readUTF();
          stringStream.close();
          stringStream = null;
  
          // Compare the two-letter language codes:
          code = code.substring(0, 2);
          if (code.equals(localeCode.substring(0, 2)))
          {
            locale = index;
            break;
          }
          index++;
        }
      }
      stringPos = -2;
    }
    catch (Exception e) { }
    return locale;
  }

  /**
   * Reads every string of locale file l plus index into the cache and makes it current; a missing
   * file returns with nothing changed.
   */
  public static final void loadLocale(int index)
  {
    try
    {
      InputStream stream;
      if ((stream = instance.getClass().getResourceAsStream(localePrefix + index)) == null)
      {
        return;
      }
      stringStream = new DataInputStream(stream);
      // Skip the locale code:
      stringStream.skipBytes(7);
      // Skip the locale name:
      stringStream.readUTF();
      // Read string offsets:
      for (int i = 0; i < stringOffsets.length; i++)
      {
        // All offsets precede the strings, so getFormattedString can later seek to any string from
        // the file start.
        stringOffsets[i] = stringStream.readInt();
      }
      // Read strings:
      for (int i = 0; i < strings.length; i++)
      {
        strings[i] = stringStream.readUTF();
      }
      stringStream.close();
      stringStream = null;
      stringPos = -2;
      // Set last, so a failed read leaves the previous locale number in place.
      localeIndex = index;
    }
    catch (Exception e) { }
  }
  
  // Replaces the first occurrence of a string in a target string:
  private static String replace(String target, String substring, String value)
  {
    // Example: replace("Hi %U", "%U", "Bo") gives "Hi Bo"; a missing substring returns target
    // unchanged.
    int index;
    if ((index = target.indexOf(substring)) >= 0)
    {
      target = target.substring(0, index) + value
            + target.substring(index + substring.length());
    }
    return target;
  }

  public static final synchronized String getString(int index)
  {
    return getFormattedString(index, null);
  }
  
  /**
   * Fetches a string, loading it from the current locale resource if it is not cached.
   * With a single parameter the placeholder "%U" is replaced; with several parameters
   * the placeholders "%0U", "%1U", ... are replaced in order. Only the first occurrence
   * of each placeholder is replaced.
   * @param i string index
   * @param params substitution values, or null
   * @return the string, or null if it could not be loaded
   */
  public static final synchronized String getFormattedString(int i, String[] params)
  {
    String string = null;
    if (i != -1)
    {
      try
      {
        // An empty cache slot is filled from the current locale file, either by skipping forward
        // in the open stringStream or by reopening the file and skipping from its start.
        if ((string = strings[i]) == null)
        {
          // Streaming mode?
          if (stringPos != -2 &&
              i >= stringPos)
          {
            // Precisely calculate how many bytes to skip:
            stringStream.skipBytes(stringOffsets[i] - stringOffsets[stringPos]);
          }
          else
          {
            if (stringStream != null)
            {
              stringStream.close();
              stringStream = null;
            }
            InputStream stream = instance.getClass().
                  getResourceAsStream(localePrefix + localeIndex);
            stringStream = new DataInputStream(stream);
            // Offsets are absolute, so a fresh stream skips stringOffsets[i] bytes.
            stringStream.skipBytes(stringOffsets[i]);
          }
          // Example: after string 4 is read stringPos is 5, so a later request for string 8 skips
          // offsets[8] minus offsets[5] bytes.
          string = stringStream.readUTF();
          // After the last string nothing follows to stream, so streaming is turned off.
          if (i < strings.length - 1)
          {
            stringPos = i + 1;
          }
          else
          {
            stringPos = -2;
          }
          strings[i] = string;
        }
        if (params != null)
        {
          if (params.length == 1)
          {
            string = replace(string, "%U", params[0]);
          }
          else
          {
            // Example: {"3", "7"} turns "Level %0U of %1U" into "Level 3 of 7".
            for (int p = 0; p < params.length; p++)
            {
              string = replace(string, "%" + p + "U", params[p]);
            }
          }
        }
      }
      catch (Exception e) { }
    }
    return string;
  }

  /**
   * Locale names are loaded on first use, which fills the codes as well.
   */
  public static final String[] getLocaleCodes()
  {
    if (localeCodes == null)
    {
      loadLocaleNames();
    }
    return localeCodes;
  }
  
  /**
   * Reads tagged values from resource "p" into Config fields until the stream ends; a tag with no
   * case reads no value, so the byte after it is taken as the next tag.
   */
  private static void loadConfig()
  {
    InputStream stream;
    // Read configuration data:
    if ((stream = instance.getClass().getResourceAsStream(configName)) != null)
    {
      // This local hides the static dataStream field, so closing it leaves the archive stream
      // alone.
      DataInputStream dataStream = new DataInputStream(stream);
      byte field;
      try
      {
        // Each entry is a tag byte followed by its value:
        while (true)
        {
          // The loop ends only through the EOFException thrown when no tag byte remains, or
          // another IOException.
          field = dataStream.readByte();
          switch (field)
          {
            case 1:
            {
              Config.configEntry1 = dataStream.readUTF();
              break;
            }
            case 2:
            {
              Config.defaultLocale = dataStream.readUTF();
              break;
            }
            case 3:
            {
              Config.configFlag3 = dataStream.readBoolean();
              break;
            }
            case 4:
            {
              Config.configEntry4 = dataStream.readUTF();
              break;
            }
            case 5:
            {
              Config.configEntry5 = dataStream.readUTF();
              break;
            }
            case 7:
            {
              Config.configEntry7 = dataStream.readUTF();
              break;
            }
            case 8:
            {
              Config.configEntry8 = dataStream.readUTF();
            }
          }
        }
      }
      catch (EOFException e) { }
      catch (IOException e) { }
      try
      {
        dataStream.close();
      }
      catch (IOException e) { }
    }
  }
}
