package javax.baja.ui.pane;

import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidget;

/** Stand-in for the workbench's BBorderPane: keeps its content; border, margin and fill are plain values. */
public class BBorderPane extends BWidget
{
  public BBorderPane() {}
  public BBorderPane(BWidget content) { this.content = content; }
  public BBorderPane(BWidget content, BBorder border, BInsets margin) { this.content = content; }
  public BBorderPane(BWidget content, double top, double right, double bottom, double left) { this.content = content; }

  public void setContent(BWidget v) { content = v; }
  public BWidget getContent() { return content; }
  /**
   * Drops border and margin, which the workbench's BBorderPane keeps as properties.
   */
  public void setBorder(BBorder v) {}
  public void setMargin(BInsets v) {}
  public void setFill(BBrush v) { setBackground(v); }

  private BWidget content;
}
