package javax.baja.control.util;

import javax.baja.sys.BRelTime;

/** Stand-in for the station framework's BNumericOverride: an override value with its duration. */
public class BNumericOverride extends BOverride
{
  public BNumericOverride() { this(BRelTime.DEFAULT, 0); }
  public BNumericOverride(BRelTime duration, double value) { super(duration); this.value = value; }

  public double getValue() { return value; }

  private final double value;
}
