package javax.baja.sys;

/** Stand-in for the station framework's BObject: the root of every value. */
public abstract class BObject
{
  public Type getType() { return Sys.loadType(getClass()); }
  public boolean isNull() { return false; }
  public BComponent asComponent() { return (BComponent)this; }
  public BObject toDataValue() { return this; }
  public String toString(Context cx) { return toString(); }
}
