package javax.baja.status;

import javax.baja.sys.BDouble;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BStatusNumeric. */
public class BStatusNumeric extends BStatusValue
{
  public static final Property value = newProperty(0, 0d, null);

  public BStatusNumeric() {}
  public BStatusNumeric(double v, BStatus s) { set(value, BDouble.make(v)); setStatus(s); }

  public double getValue() { return ((BDouble)get(value)).getDouble(); }
}
