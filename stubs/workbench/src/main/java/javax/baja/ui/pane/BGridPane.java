package javax.baja.ui.pane;

import java.util.ArrayList;
import java.util.List;

import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

/** Stand-in for the workbench's BGridPane: keeps its children in the order they were added. */
public class BGridPane extends BWidget
{
  public BGridPane() { this(1); }
  public BGridPane(int columnCount) { this.columnCount = columnCount; }

  public void add(String name, BWidget child) { cells.add(child); }

  public void setColumnCount(int v) { columnCount = v; }
  /**
   * Gaps, alignment and stretch are ignored; the workbench's BGridPane lays out with them.
   */
  public void setRowGap(double v) {}
  public void setHalign(BHalign v) {}
  public void setValign(BValign v) {}
  public void setColumnAlign(BHalign v) {}
  public void setUniformColumnWidth(boolean v) {}
  public void setStretchColumn(int v) {}

  private final List<BWidget> cells = new ArrayList<>();
  private int columnCount;
}
