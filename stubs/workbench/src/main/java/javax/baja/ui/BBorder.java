package javax.baja.ui;

import javax.baja.sys.BSimple;

/** Stand-in for the workbench's BBorder: a plain value. */
public final class BBorder extends BSimple
{
  public static final BBorder none = new BBorder("none");
  public static final BBorder solid = new BBorder("solid");

  private BBorder(String style) { this.style = style; }

  public String toString() { return style; }

  private final String style;
}
