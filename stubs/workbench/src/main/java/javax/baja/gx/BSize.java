package javax.baja.gx;

import javax.baja.sys.BSimple;

/** Stand-in for the workbench's BSize: a width and height. */
public final class BSize extends BSimple
{
  public static BSize make(double width, double height) { return new BSize(width + "," + height); }

  private BSize(String text) { this.text = text; }

  public String toString() { return text; }

  private final String text;
}
