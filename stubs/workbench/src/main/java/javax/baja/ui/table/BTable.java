package javax.baja.ui.table;

import javax.baja.ui.BWidget;

/** Stand-in for the workbench's BTable: shows a model; its sort column is -1 until it is sorted. */
public class BTable extends BWidget
{
  public BTable(DefaultTableModel model) { this.model = model; model.setTable(this); }

  public void setColorRows(boolean v) {}
  public int getSortColumn() { return sortColumn; }
  public boolean isSortAscending() { return ascending; }

  public void sortByColumn(int column, boolean ascending)
  {
    sortColumn = column;
    this.ascending = ascending;
    model.sortByColumn(column, ascending);
  }

  private final DefaultTableModel model;
  private int sortColumn = -1;
  private boolean ascending = true;
}
