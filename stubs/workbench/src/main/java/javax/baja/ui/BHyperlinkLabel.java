package javax.baja.ui;

import javax.baja.naming.BOrd;

/** Stand-in for the workbench's BHyperlinkLabel: a label that keeps the ord it links to. */
public class BHyperlinkLabel extends BLabel
{
  public BHyperlinkLabel(String text, BOrd ord) { super(text); this.ord = ord; }

  public BOrd getOrd() { return ord; }
  public void setOrd(BOrd v) { ord = v; }

  private BOrd ord;
}
