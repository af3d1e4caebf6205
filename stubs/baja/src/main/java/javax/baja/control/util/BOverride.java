package javax.baja.control.util;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;

/** Stand-in for the station framework's BOverride: how long an override lasts (zero: until released). */
public class BOverride extends BSimple
{
  public BOverride(BRelTime duration) { this.duration = duration; }

  public BRelTime getDuration() { return duration; }

  private final BRelTime duration;
}
