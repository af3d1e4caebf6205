package javax.baja.status;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BStatusEnum. */
public class BStatusEnum extends BStatusValue
{
  public static final Property value = newProperty(0, BDynamicEnum.DEFAULT, null);

  public BStatusEnum() {}
  public BStatusEnum(BDynamicEnum v, BStatus s) { set(value, v); setStatus(s); }

  public BDynamicEnum getValue() { return (BDynamicEnum)get(value); }
}
