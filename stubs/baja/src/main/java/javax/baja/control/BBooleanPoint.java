package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BBooleanPoint: a read-only point whose out is a BStatusBoolean. */
public class BBooleanPoint extends BControlPoint
{
  public static final Property out = newProperty(0, new BStatusBoolean(), null);
}
