package javax.baja.sys;

import javax.baja.status.BStatus;

/**
 * Stand-in for the station framework's BAbstractService: a component with enabled, status and
 * fault cause. Changing enabled calls enabled() or disabled().
 */
public abstract class BAbstractService extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public static final Property status = newProperty(Flags.READONLY, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY, "", null);

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public Type[] getServiceTypes() { return new Type[] { getType() }; }

  public void configOk() { setStatus(BStatus.ok); setFaultCause(""); }
  public void configFail(String cause) { setStatus(BStatus.fault); setFaultCause(cause); }

  public void enabled() {}
  public void disabled() {}

  protected void changed(Property p, Context cx)
  {
    if (p == enabled) { if (getEnabled()) enabled(); else disabled(); }
  }
}
