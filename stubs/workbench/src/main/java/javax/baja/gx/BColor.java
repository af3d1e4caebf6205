package javax.baja.gx;

import javax.baja.sys.BSimple;

/** Stand-in for the workbench's BColor: a color kept as its text; nothing is drawn. */
public final class BColor extends BSimple
{
  public static final BColor white = make("#FFFFFF");
  public static final BColor silver = make("#C0C0C0");

  public static BColor make(String text) { return new BColor(text); }

  private BColor(String text) { this.text = text; }

  public String toString() { return text; }

  private final String text;
}
