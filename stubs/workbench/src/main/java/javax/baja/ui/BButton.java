package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Topic;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.event.BMouseEvent;

/**
 * Stand-in for the workbench's BButton. A disabled button ignores the mouse; a release (id 502)
 * on a command button invokes its command.
 */
public class BButton extends BWidget
{
  public static final Topic mouseEvent = newTopic(0, null);

  public BButton() {}
  public BButton(Command command) { this.command = command; this.text = command.getLabel(); }

  public String getText() { return text; }
  public void setText(String v) { text = v; }
  public void setImage(BImage v) {}
  public void setButtonStyle(BButtonStyle v) {}

  public void fire(Topic topic, BValue event, Context cx)
  {
    if (!isEnabled()) return;
    super.fire(topic, event, cx);
    if (topic == mouseEvent && command != null && ((BMouseEvent)event).getId() == BMouseEvent.MOUSE_RELEASED) command.invoke();
  }

  private Command command;
  private String text = "";
}
