package javax.baja.workbench.view;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;

/** Stand-in for the workbench's BWbView: a view with content; loadValue calls doLoadValue. */
public abstract class BWbView extends BWidget
{
  public void setContent(BWidget v) { content = v; }
  public BWidget getContent() { return content; }

  public void loadValue(BObject value, Context cx) { doLoadValue(value, cx); }
  protected void doLoadValue(BObject value, Context cx) {}

  /** Called by the workbench when the view is left. */
  public void deactivated() {}

  private BWidget content;
}
