package javax.baja.control;

import javax.baja.control.util.BBooleanOverride;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;

/** Stand-in for the station framework's BBooleanWritable: active and inactive write in8, auto releases it. */
public class BBooleanWritable extends BBooleanPoint implements BIWritablePoint
{
  /**
   * Unlike the framework's BBooleanWritable, this stub has no emergency actions (which write in1)
   * and no set action.
   */
  public static final Action active = newAction(0, new BBooleanOverride(), null);
  public static final Action inactive = newAction(0, new BBooleanOverride(), null);
  public static final Action auto = newAction(0, null);

  public void doActive(BBooleanOverride o) { override(new BStatusBoolean(true, BStatus.ok), o.getDuration()); }
  public void doInactive(BBooleanOverride o) { override(new BStatusBoolean(false, BStatus.ok), o.getDuration()); }
}
