package javax.baja.control.util;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BRelTime;

/** Stand-in for the station framework's BEnumOverride: an override value with its duration. */
public class BEnumOverride extends BOverride
{
  public BEnumOverride() { this(BRelTime.DEFAULT, BDynamicEnum.DEFAULT); }
  public BEnumOverride(BRelTime duration, BDynamicEnum value) { super(duration); this.value = value; }

  public BDynamicEnum getValue() { return value; }

  private final BDynamicEnum value;
}
