package javax.baja.nre.util;

/** Stand-in for the station framework's TextUtil. */
public final class TextUtil
{
  private TextUtil() {}

  /** Splits on each separator; every piece is kept, empty ones too. */
  public static String[] split(String s, char separator)
  {
    return s.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
  }
}
