package javax.baja.sys;

import javax.baja.naming.BOrd;

/** Stand-in for the station framework's BIcon: an icon named by an ord; no image is loaded. */
public final class BIcon extends BSimple
{
  public static BIcon make(String ord) { return new BIcon(BOrd.make(ord)); }

  private BIcon(BOrd ord) { this.ord = ord; }

  public BOrd getOrd() { return ord; }
  public String toString() { return ord.toString(); }

  private final BOrd ord;
}
