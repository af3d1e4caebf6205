package javax.baja.status;

import javax.baja.sys.BBoolean;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BStatusBoolean. */
public class BStatusBoolean extends BStatusValue
{
  public static final Property value = newProperty(0, false, null);

  public BStatusBoolean() {}
  public BStatusBoolean(boolean v, BStatus s) { set(value, BBoolean.make(v)); setStatus(s); }

  public boolean getValue() { return ((BBoolean)get(value)).getBoolean(); }
}
