package javax.baja.gx;

import javax.baja.sys.BSimple;

/** Stand-in for the workbench's BFont: a font name, size and style; nothing is drawn. */
public final class BFont extends BSimple
{
  public static BFont make(String name, double size) { return make(name, size, 0); }
  public static BFont make(String name, double size, int style) { return new BFont(name + " " + size + " " + style); }

  private BFont(String text) { this.text = text; }

  public String toString() { return text; }

  private final String text;
}
