package javax.baja.ui;

import javax.baja.sys.Topic;

/** Stand-in for the workbench's BTextField: text and whether it is editable; typing fires textModified. */
public class BTextField extends BWidget
{
  public static final Topic textModified = newTopic(0, null);

  public BTextField() { this(""); }
  public BTextField(String text) { this.text = text; }

  public String getText() { return text; }
  public void setText(String v) { text = v; }
  public void setEditable(boolean v) { editable = v; }
  public void setVisibleColumns(int columns) {}

  private String text;
  private boolean editable = true;
}
