package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Topic;

/** Stand-in for the workbench's BListDropDown: a list of items and the selected index. */
public class BListDropDown extends BWidget
{
  public static final Topic valueModified = newTopic(0, null);
  public static final Topic listActionPerformed = newTopic(0, null);

  public ItemList getList() { return list; }

  public void setSelectedIndex(int index) { selected = index; }
  public Object getSelectedItem() { return selected >= 0 && selected < list.items.size() ? list.items.get(selected) : null; }

  /** The items of the drop down. */
  public static class ItemList
  {
    public void addItem(Object item) { items.add(item); }
    public void removeAllItems() { items.clear(); }
    public int getItemCount() { return items.size(); }

    private final List<Object> items = new ArrayList<>();
  }

  private final ItemList list = new ItemList();
  private int selected = -1;
}
