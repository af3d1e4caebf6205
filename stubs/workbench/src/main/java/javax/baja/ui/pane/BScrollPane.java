/*
 * Holds one content widget, set by a constructor or setContent and returned by getContent; the
 * scroll bar policy and viewport background setters ignore their argument.
 */
package javax.baja.ui.pane;

import javax.baja.gx.BBrush;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScrollBarPolicy;

/** Stand-in for the workbench's BScrollPane: keeps its content; nothing scrolls. */
public class BScrollPane extends BWidget
{
  public BScrollPane() {}
  public BScrollPane(BWidget content) { this.content = content; }

  public void setContent(BWidget v) { content = v; }
  public BWidget getContent() { return content; }
  public void setVpolicy(BScrollBarPolicy v) {}
  public void setHpolicy(BScrollBarPolicy v) {}
  public void setViewportBackground(BBrush v) {}

  private BWidget content;
}
