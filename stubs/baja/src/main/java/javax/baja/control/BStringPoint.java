package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BStringPoint: a read-only point whose out is a BStatusString. */
public class BStringPoint extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusString(), null);
}
