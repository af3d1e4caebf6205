package javax.baja.sys;

/** Stand-in for the station framework's Action: a slot that is invoked as do&lt;Name&gt;(arg). */
public class Action extends Slot
{
  Action(String name, int flags, BValue parameterDefault, BFacets facets)
  {
    super(name, flags, facets);
  }
}
