package javax.baja.sys;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the station framework's BFacets: an immutable map of named values. */
public final class BFacets extends BSimple
{
  public static final BFacets NULL = new BFacets(new LinkedHashMap<>());

  public static BFacets make(String key, BObject value) { return make(new String[] { key }, new BObject[] { value }); }

  public static BFacets make(String[] keys, BObject[] values)
  {
    Map<String, BObject> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) map.put(keys[i], values[i]);
    return new BFacets(map);
  }

  /**
   * Facets with the same entries are not equal in this stub, since it defines no equals, unlike
   * the framework's BFacets, which compares content.
   */
  private BFacets(Map<String, BObject> map) { this.map = map; }

  public BObject get(String key) { return map.get(key); }
  public boolean isNull() { return map.isEmpty(); }
  public String toString() { return map.toString(); }

  private final Map<String, BObject> map;
}
