package javax.baja.ui;

import javax.baja.gx.BImage;

/** Stand-in for the workbench's BLabel: a widget that keeps its text or image. */
public class BLabel extends BWidget
{
  public BLabel() { this(""); }
  public BLabel(String text) { this.text = text; }
  public BLabel(BImage image) { this(""); this.image = image; }

  public String getText() { return text; }
  public void setText(String v) { text = v; }

  private String text;
  private BImage image;
}
