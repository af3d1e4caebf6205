package javax.baja.control;

import javax.baja.control.util.BNumericOverride;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;

/** Stand-in for the station framework's BNumericWritable: override writes in8, auto releases it. */
public class BNumericWritable extends BNumericPoint implements BIWritablePoint
{
  public static final Action override = newAction(0, new BNumericOverride(), null);
  public static final Action auto = newAction(0, null);

  public void doOverride(BNumericOverride o) { override(new BStatusNumeric(o.getValue(), BStatus.ok), o.getDuration()); }
}
