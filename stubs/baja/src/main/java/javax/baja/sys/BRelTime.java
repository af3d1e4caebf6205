package javax.baja.sys;

/** Stand-in for the station framework's BRelTime: a duration in milliseconds. */
public final class BRelTime extends BSimple
{
  public static final BRelTime DEFAULT = new BRelTime(0);

  public static BRelTime make(long millis) { return new BRelTime(millis); }
  public static BRelTime makeMinutes(int minutes) { return new BRelTime(minutes * 60000L); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public String toString() { return millis + "ms"; }

  /**
   * Two durations of the same length are not equal here, since no equals is defined, unlike the
   * framework's BRelTime.
   */
  private final long millis;
}
