package javax.baja.sys;

/** Stand-in for the station framework's BInteger. */
public final class BInteger extends BNumber
{
  public static BInteger make(int i) { return new BInteger(i); }

  private BInteger(int i) { this.i = i; }

  public int getInt() { return i; }
  public double getDouble() { return i; }
  public String toString() { return String.valueOf(i); }

  private final int i;
}
