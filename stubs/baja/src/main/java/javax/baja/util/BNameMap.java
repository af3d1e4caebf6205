package javax.baja.util;

import java.util.Map;
import java.util.TreeMap;

import javax.baja.sys.BSimple;

/** Stand-in for the station framework's BNameMap: an immutable map of slot names to display names. */
public final class BNameMap extends BSimple
{
  public static BNameMap make(Map<String, BFormat> map) { return new BNameMap(new TreeMap<>(map)); }

  private BNameMap(Map<String, BFormat> map) { this.map = map; }

  public String[] list() { return map.keySet().toArray(new String[0]); }
  public BFormat get(String name) { return map.get(name); }
  public String toString() { return map.toString(); }

  private final Map<String, BFormat> map;
}
