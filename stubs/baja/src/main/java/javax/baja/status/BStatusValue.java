package javax.baja.status;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BStatusValue: a value with a status, in slots value and status. */
public abstract class BStatusValue extends BComplex
{
  public static final Property status = newProperty(0, BStatus.ok, null);

  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public BValue getValueValue() { return get("value"); }
  public String valueToString(Context cx) { return getValueValue().toString(); }

  public String toString(Context cx) { return valueToString(cx) + " " + getStatus().toString(cx); }
  public String toString() { return toString(null); }
}
