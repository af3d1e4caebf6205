package javax.baja.control.util;

import javax.baja.sys.BRelTime;

/** Stand-in for the station framework's BStringOverride: an override value with its duration. */
public class BStringOverride extends BOverride
{
  public BStringOverride() { this(BRelTime.DEFAULT, ""); }
  public BStringOverride(BRelTime duration, String value) { super(duration); this.value = value; }

  public String getValue() { return value; }

  private final String value;
}
