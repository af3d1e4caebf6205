package javax.baja.gx;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSimple;

/** Stand-in for the workbench's BImage: an image named by an ord; no image is loaded. */
public final class BImage extends BSimple
{
  public static BImage make(BOrd ord) { return new BImage(ord); }

  private BImage(BOrd ord) { this.ord = ord; }

  public BOrd getOrd() { return ord; }

  private final BOrd ord;
}
