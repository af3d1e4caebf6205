package javax.baja.control;

import javax.baja.control.util.BEnumOverride;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.Action;

/** Stand-in for the station framework's BEnumWritable: override writes in8, auto releases it. */
public class BEnumWritable extends BEnumPoint implements BIWritablePoint
{
  public static final Action override = newAction(0, new BEnumOverride(), null);
  public static final Action auto = newAction(0, null);

  public void doOverride(BEnumOverride o) { override(new BStatusEnum(o.getValue(), BStatus.ok), o.getDuration()); }
}
