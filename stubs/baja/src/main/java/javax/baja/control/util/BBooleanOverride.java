package javax.baja.control.util;

import javax.baja.sys.BRelTime;

/** Stand-in for the station framework's BBooleanOverride: an override value with its duration. */
public class BBooleanOverride extends BOverride
{
  public BBooleanOverride() { this(BRelTime.DEFAULT, false); }
  public BBooleanOverride(BRelTime duration, boolean value) { super(duration); this.value = value; }

  public boolean getValue() { return value; }

  private final boolean value;
}
