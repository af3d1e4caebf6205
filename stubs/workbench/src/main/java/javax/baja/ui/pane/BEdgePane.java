package javax.baja.ui.pane;

import javax.baja.ui.BWidget;

/** Stand-in for the workbench's BEdgePane: keeps its top, left, center and bottom widgets. */
public class BEdgePane extends BWidget
{
  public void setTop(BWidget v) { top = v; }
  public void setLeft(BWidget v) { left = v; }
  public void setCenter(BWidget v) { center = v; }
  public BWidget getCenter() { return center; }
  public void setBottom(BWidget v) { bottom = v; }

  private volatile BWidget top, left, center, bottom;
}
