package javax.baja.gx;

import javax.baja.sys.BSimple;

/** Stand-in for the workbench's BSize: a width and height. */
public final class BSize extends BSimple
{
  public static BSize make(double width, double height) { return new BSize(width, height); }

  private BSize(double width, double height) { this.width = width; this.height = height; }

  public double getWidth() { return width; }
  public double getHeight() { return height; }

  private final double width;
  private final double height;
}
