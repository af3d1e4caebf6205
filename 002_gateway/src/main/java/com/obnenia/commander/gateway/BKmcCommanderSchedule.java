package com.obnenia.commander.gateway;

import java.util.HashMap;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

/**
 * Schedule entry with an id, a schedule type, a reapply flag and a multi-line object list, all
 * stored as properties.
 */
public class BKmcCommanderSchedule extends BComponent
{
  public static final Property id = newProperty(5, "", null);
  public String getId() { return getString(id); }
  public void setId(String v) { setString(id, v, null); }
  
  public static final Property scheduleType = newProperty(1, "Simplified", null);
  public String getScheduleType() { return getString(scheduleType); }
  public void setScheduleType(String v) { setString(scheduleType, v, null); }
  
  public static final Property reapplySchedule = newProperty(1, false, null);
  public boolean getReapplySchedule() { return getBoolean(reapplySchedule); }
  public void setReapplySchedule(boolean v) { setBoolean(reapplySchedule, v, null); }
  
  public static final Property objectList = newProperty(1, "", BFacets.make("multiLine", BBoolean.TRUE));
  public String getObjectList() { return getString(objectList); }
  public void setObjectList(String v) { setString(objectList, v, null); }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKmcCommanderSchedule.class);
  
  public BKmcCommanderSchedule() {}
  public BKmcCommanderSchedule(String id, String type, boolean reapply, String ol)
  {
    setId(id);
    setScheduleType(type);
    setReapplySchedule(reapply);
    setObjectList(ol);
  }
  
  // Adds a dynamic property and records its display name in the displayNames map
  public Property add(String propertyName, BValue baseValue, String displayName)
  {
    BNameMap nameMap = (BNameMap)get(DISPLAY_NAMES);
    HashMap<String, BFormat> newMap = new HashMap<String, BFormat>();
    if (nameMap != null)
    {
      String[] keys = nameMap.list();
      // Copies every existing entry so the rebuilt map keeps the display names of earlier
      // properties.
      for (String key : keys) { newMap.put(key, nameMap.get(key)); }
    }
    
    // A repeated propertyName replaces its earlier display name instead of adding a second entry.
    newMap.put(propertyName, BFormat.make(displayName));
    
    // The first call creates the displayNames slot; later calls replace its value with the rebuilt
    // map.
    if (nameMap == null) { add(DISPLAY_NAMES, BNameMap.make(newMap), 4, new BasicContext()); }
    else { set(DISPLAY_NAMES, BNameMap.make(newMap), new BasicContext()); }
    // The display name is recorded before the property itself is added.
    return add(propertyName, baseValue);
  }
  
  private static String DISPLAY_NAMES = "displayNames";
  
}
