package javax.baja.naming;

/**
 * Stand-in for the station framework's SlotPath: "slot:/a/b". escape turns any text into a legal
 * slot name one to one: letters, digits and "_" stay (a leading digit does not), every other
 * character becomes "$" and its two or four hex digits ("$u" before four).
 */
public final class SlotPath
{
  public SlotPath(String body) { this.body = body; }

  public String getBody() { return body; }
  public String toString() { return "slot:" + body; }

  public static String escape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      boolean keep = c < 128 && (Character.isLetter(c) || c == '_' || (Character.isDigit(c) && i > 0));
      if (keep) sb.append(c);
      else if (c < 256) sb.append(String.format("$%02x", (int)c));
      else sb.append(String.format("$u%04x", (int)c));
    }
    return sb.toString();
  }

  public static String unescape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c != '$') { sb.append(c); continue; }
      if (s.charAt(i + 1) == 'u') { sb.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16)); i += 5; }
      else { sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
    }
    return sb.toString();
  }

  private final String body;
}
