package javax.baja.sys;

/** Stand-in for the station framework's BNumber: the numeric simples. */
public abstract class BNumber extends BSimple
{
  public abstract double getDouble();
  public int getInt() { return (int)getDouble(); }
  public long getLong() { return (long)getDouble(); }
  public boolean equals(Object o) { return o instanceof BNumber && ((BNumber)o).getDouble() == getDouble(); }
  public int hashCode() { return Double.hashCode(getDouble()); }
}
