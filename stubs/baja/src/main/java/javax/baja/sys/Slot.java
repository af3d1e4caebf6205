package javax.baja.sys;

/** Stand-in for the station framework's Slot: a named member of a complex. */
public abstract class Slot
{
  Slot(String name, int flags, BFacets facets)
  {
    this.name = name;
    this.flags = flags;
    this.facets = facets;
  }

  public String getName() { return name; }
  public int getDefaultFlags() { return flags; }
  public BFacets getFacets() { return facets; }
  public boolean isFrozen() { return frozen; }
  public String toString() { return name; }

  String name;
  boolean frozen;
  private final int flags;
  private final BFacets facets;
}
