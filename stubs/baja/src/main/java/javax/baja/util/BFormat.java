package javax.baja.util;

import javax.baja.sys.BSimple;

/** Stand-in for the station framework's BFormat: a text pattern, kept as given. */
public final class BFormat extends BSimple
{
  public static BFormat make(String pattern) { return new BFormat(pattern); }

  private BFormat(String pattern) { this.pattern = pattern; }

  public String toString() { return pattern; }

  private final String pattern;
}
