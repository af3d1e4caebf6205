package javax.baja.sys;

/** Stand-in for the station framework's Topic: a slot that a component fires events on. */
public class Topic extends Slot
{
  Topic(int flags, BFacets facets) { super(null, flags, facets); }
}
