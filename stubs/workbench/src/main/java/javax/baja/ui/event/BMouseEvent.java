package javax.baja.ui.event;

/** Stand-in for the workbench's BMouseEvent: a mouse event by id (502 is a release). */
public class BMouseEvent extends BWidgetEvent
{
  public static final int MOUSE_RELEASED = 502;

  public BMouseEvent() {}
  public BMouseEvent(int id) { super(id); }
}
