package javax.baja.ui.pane;

import javax.baja.gx.BSize;
import javax.baja.ui.BWidget;

/** Stand-in for the workbench's BCanvasPane: an empty area of a size. */
public class BCanvasPane extends BWidget
{
  public void setViewSize(BSize v) {}
}
