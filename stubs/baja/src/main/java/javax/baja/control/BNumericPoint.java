package javax.baja.control;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BNumericPoint: a read-only point whose out is a BStatusNumeric. */
public class BNumericPoint extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusNumeric(), null);
}
