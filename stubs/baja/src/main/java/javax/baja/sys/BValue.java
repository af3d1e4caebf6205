package javax.baja.sys;

/** Stand-in for the station framework's BValue: a value that a property can hold. */
public abstract class BValue extends BObject
{
  /** Simple values are immutable and answer themselves; complexes answer a deep copy. */
  public BValue newCopy() { return this; }
}
