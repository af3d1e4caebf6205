package javax.baja.sys;

/** Stand-in for the station framework's BLong. */
public final class BLong extends BNumber
{
  public static BLong make(long l) { return new BLong(l); }

  private BLong(long l) { this.l = l; }

  public long getLong() { return l; }
  public double getDouble() { return l; }
  public String toString() { return String.valueOf(l); }

  private final long l;
}
