package javax.baja.ui.event;

import javax.baja.sys.BSimple;

/** Stand-in for the workbench's BWidgetEvent: an event with an id. */
public class BWidgetEvent extends BSimple
{
  public BWidgetEvent() { this(0); }
  public BWidgetEvent(int id) { this.id = id; }

  public int getId() { return id; }

  private final int id;
}
