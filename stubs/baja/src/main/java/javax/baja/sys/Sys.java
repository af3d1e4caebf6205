package javax.baja.sys;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.license.LicenseManager;
import javax.baja.registry.Registry;

/**
 * Stand-in for the station framework's Sys: the running station, its services, types, the module
 * registry and the licence manager. startStation and stopStation do the host's part of running a
 * station: they call started() and atSteadyState(), or stopped(), on every component.
 */
public final class Sys
{
  private Sys() {}

  public static Type loadType(Class<?> cls) { return TYPES.computeIfAbsent(cls, Type::new); }

  public static BStation getStation() { return station; }

  public static void startStation(BStation s) throws Exception
  {
    station = s;
    walk(s, 0);
    walk(s, 1);
  }

  public static void stopStation() throws Exception
  {
    if (station != null) walk(station, 2);
    station = null;
  }

  private static void walk(BComponent c, int step) throws Exception
  {
    if (step == 0) c.started(); else if (step == 1) c.atSteadyState(); else c.stopped();
    for (BComponent child : c.getChildren(BComponent.class)) walk(child, step);
  }

  public static BAbstractService getService(Type type) { return find(station, type); }

  private static BAbstractService find(BComponent c, Type type)
  {
    if (c == null) return null;
    if (c instanceof BAbstractService)
      for (Type t : ((BAbstractService)c).getServiceTypes()) if (t.is(type)) return (BAbstractService)c;
    for (BComponent child : c.getChildren(BComponent.class))
    {
      BAbstractService s = find(child, type);
      if (s != null) return s;
    }
    return null;
  }

  public static LicenseManager getLicenseManager() { return LicenseManager.INSTANCE; }

  public static Registry getRegistry() { return Registry.INSTANCE; }

  /** This machine's address with its host name, so that its text is "name/a.b.c.d". */
  public static InetAddress getLocalHost(Context cx)
  {
    try { return InetAddress.getLocalHost(); }
    catch (Exception e) { return InetAddress.getLoopbackAddress(); }
  }

  public static String getHostId()
  {
    try { return "Linux-" + InetAddress.getLocalHost().getHostName(); }
    catch (Exception e) { return "Linux-localhost"; }
  }

  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  private static volatile BStation station;
}
