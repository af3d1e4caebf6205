package javax.baja.gx;

import javax.baja.sys.BSimple;

/** Stand-in for the workbench's BBrush: a solid paint of one color, or NULL; nothing is drawn. */
public final class BBrush extends BSimple
{
  public static final BBrush NULL = new BBrush(null);

  public static BBrush makeSolid(BColor color) { return new BBrush(color); }

  private BBrush(BColor color) { this.color = color; }

  public boolean isNull() { return color == null; }
  public String toString() { return isNull() ? "null" : color.toString(); }

  private final BColor color;
}
