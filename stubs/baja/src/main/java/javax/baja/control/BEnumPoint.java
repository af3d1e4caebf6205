package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BEnumPoint: a read-only point whose out is a BStatusEnum. */
public class BEnumPoint extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusEnum(), null);
}
