package javax.baja.status;

import javax.baja.sys.BString;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BStatusString. */
public class BStatusString extends BStatusValue
{
  public static final Property value = newProperty(0, "", null);

  public BStatusString() {}
  public BStatusString(String v, BStatus s) { set(value, BString.make(v)); setStatus(s); }

  public String getValue() { return ((BString)get(value)).getString(); }
}
