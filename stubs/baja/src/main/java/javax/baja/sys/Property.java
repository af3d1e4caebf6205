package javax.baja.sys;

/** Stand-in for the station framework's Property: a slot holding a value. */
public class Property extends Slot
{
  Property(String name, int flags, BValue defaultValue, BFacets facets)
  {
    super(name, flags, facets);
    this.defaultValue = defaultValue;
  }

  public BValue getDefaultValue() { return defaultValue; }

  private final BValue defaultValue;
}
