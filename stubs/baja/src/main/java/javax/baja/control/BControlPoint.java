package javax.baja.control;

import java.util.Timer;
import java.util.TimerTask;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * Stand-in for the station framework's BControlPoint: a point with out, facets and a proxy ext.
 * A writable point (a BIWritablePoint) also has in1..in16 and fallback; its out is the first of
 * in1..in16 that is not null, else the fallback. Override actions write in8, for a time when the
 * duration is above zero; auto releases in8.
 */
public abstract class BControlPoint extends BComponent
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property proxyExt = newProperty(0, new BAbstractProxyExt(), null);

  protected BControlPoint()
  {
    if (!(this instanceof BIWritablePoint)) return;
    BStatusValue template = (BStatusValue)get("out");
    for (int i = 1; i <= 16; i++) add("in" + i, nullCopy(template));
    add("fallback", template.newCopy());
  }

  private static BStatusValue nullCopy(BStatusValue v)
  {
    BStatusValue copy = (BStatusValue)v.newCopy();
    copy.setStatus(BStatus.nullStatus);
    return copy;
  }

  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }
  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt)get(proxyExt); }
  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }
  public BStatus getStatus() { return ((BStatusValue)get("out")).getStatus(); }

  protected void changed(Property p, Context cx)
  {
    if (!(this instanceof BIWritablePoint) || get("fallback") == null) return;
    if (!p.getName().startsWith("in") && !p.getName().equals("fallback")) return;
    BStatusValue active = (BStatusValue)get("fallback");
    for (int i = 16; i >= 1; i--)
    {
      BStatusValue in = (BStatusValue)get("in" + i);
      if (!in.getStatus().isNull()) active = in;
    }
    set("out", active.newCopy(), cx);
  }

  /** Writes in8, and releases it after the duration when that is above zero. */
  protected synchronized void override(BStatusValue value, BRelTime duration)
  {
    if (overrideTimer != null) overrideTimer.cancel();
    overrideTimer = null;
    set("in8", value);
    if (duration.getMillis() <= 0) return;
    overrideTimer = new Timer(true);
    overrideTimer.schedule(new TimerTask() { public void run() { doAuto(); } }, duration.getMillis());
  }

  public synchronized void doAuto()
  {
    if (overrideTimer != null) overrideTimer.cancel();
    overrideTimer = null;
    ((BStatusValue)get("in8")).setStatus(BStatus.nullStatus);
  }

  private Timer overrideTimer;
}
