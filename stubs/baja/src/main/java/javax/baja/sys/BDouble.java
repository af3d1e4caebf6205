package javax.baja.sys;

/** Stand-in for the station framework's BDouble; infinities print as "+inf" and "-inf". */
public final class BDouble extends BNumber
{
  public static BDouble make(double d) { return new BDouble(d); }

  private BDouble(double d) { this.d = d; }

  public double getDouble() { return d; }
  public String toString()
  {
    if (d == Double.POSITIVE_INFINITY) return "+inf";
    if (d == Double.NEGATIVE_INFINITY) return "-inf";
    return Double.isNaN(d) ? "nan" : String.valueOf(d);
  }

  private final double d;
}
