package javax.baja.sys;

/** Stand-in for the station framework's BAbsTime: milliseconds since the epoch, or NULL. */
public final class BAbsTime extends BSimple
{
  public static final BAbsTime NULL = new BAbsTime(0);

  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public boolean isNull() { return this == NULL; }
  public String toString() { return isNull() ? "null" : new java.util.Date(millis).toString(); }

  private final long millis;
}
