/**
 * The settings read from the config resource "p" by ResourceLoader.loadConfig, one field a tag.
 */
public final class Config
{
  static String configEntry1;
  static String defaultLocale;
  static boolean configFlag3;
  static String configEntry4;
  static String configEntry5;
  static String configEntry7;
  static String configEntry8;

  private Config()
  {
    super();
  }

  // Gives the string entry with tag n as a number:
  public static final int getInt(int n)
  {
    // The index is the tag. Tags 0, 3 and 6 hold null, which makes parseInt throw
    // NumberFormatException. A tag above 8 throws ArrayIndexOutOfBoundsException.
    String[] entries = {null, configEntry1, defaultLocale, null, configEntry4, configEntry5, null,
        configEntry7, configEntry8};
    return Integer.parseInt(entries[n]);
  }
}
