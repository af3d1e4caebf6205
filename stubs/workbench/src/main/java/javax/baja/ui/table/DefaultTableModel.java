package javax.baja.ui.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for the workbench's DefaultTableModel: rows of values under column names. */
public class DefaultTableModel
{
  public DefaultTableModel(String[] columnNames) { this.columnNames = columnNames.clone(); }

  public synchronized int getRowCount() { return rows.size(); }
  public synchronized Object getValueAt(int row, int column) { return rows.get(row)[column]; }
  public synchronized void set(int row, int column, Object value) { rows.get(row)[column] = value; }
  public synchronized void addRow(Object[] row) { rows.add(row.clone()); }
  public synchronized void removeRow(int row) { rows.remove(row); }
  public synchronized void removeAllRows() { rows.clear(); }

  /** Reorders the rows by the text of a column; a column below zero keeps the order. */
  public synchronized void sortByColumn(int column, boolean ascending)
  {
    if (column < 0) return;
    Comparator<Object[]> byText = Comparator.comparing(r -> String.valueOf(r[column]));
    rows.sort(ascending ? byText : byText.reversed());
  }

  public BTable getTable() { return table; }

  void setTable(BTable table) { this.table = table; }

  private final String[] columnNames;
  private final List<Object[]> rows = new ArrayList<>();
  private BTable table;
}
