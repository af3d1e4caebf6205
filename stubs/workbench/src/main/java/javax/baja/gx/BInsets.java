package javax.baja.gx;

import javax.baja.sys.BSimple;

/** Stand-in for the workbench's BInsets: top, right, bottom and left spacing. */
public final class BInsets extends BSimple
{
  public static BInsets make(double top, double right, double bottom, double left) { return new BInsets(top + "," + right + "," + bottom + "," + left); }

  private BInsets(String text) { this.text = text; }

  public String toString() { return text; }

  private final String text;
}
