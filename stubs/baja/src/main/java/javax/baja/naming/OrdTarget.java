package javax.baja.naming;

import javax.baja.sys.BObject;

/** Stand-in for the station framework's OrdTarget: what an ord resolved to. */
public final class OrdTarget
{
  OrdTarget(BObject object) { this.object = object; }

  public BObject get() { return object; }

  private final BObject object;
}
