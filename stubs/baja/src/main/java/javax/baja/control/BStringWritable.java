package javax.baja.control;

import javax.baja.control.util.BStringOverride;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.Action;

/** Stand-in for the station framework's BStringWritable: override writes in8, auto releases it. */
public class BStringWritable extends BStringPoint implements BIWritablePoint
{
  public static final Action override = newAction(0, new BStringOverride(), null);
  public static final Action auto = newAction(0, null);

  public void doOverride(BStringOverride o) { override(new BStatusString(o.getValue(), BStatus.ok), o.getDuration()); }
}
