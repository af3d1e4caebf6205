/*
 * A Niagara component that stores one schedule's id, type, reapply flag and object list, plus its
 * current value and next event, as read-only properties. The four-argument constructor fills the
 * first four, and the setters fill the rest. Its three-argument add override also records a
 * display name for each slot added by name, in a hidden name map that is rebuilt and stored again
 * on every call.
 */
package com.obnenia.commander.gateway;

import java.util.HashMap;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

public class BKmcCommanderSchedule extends BComponent {

	/**
	 * Slot:Id
	 */
	public static final Property id = newProperty(Flags.READONLY | Flags.HIDDEN, "", null);
	public String getId() { return getString(id); }
	public void setId(String v) { setString(id, v, null); }

	/**
	 * Slot:ScheduleType
	 */
	public static final Property scheduleType = newProperty(Flags.READONLY, "Simplified", null);
	public String getScheduleType() { return getString(scheduleType); }
	public void setScheduleType(String v) { setString(scheduleType, v, null); }

	public static final Property reapplySchedule = newProperty(Flags.READONLY, false, null);
	public boolean getReapplySchedule() { return getBoolean(reapplySchedule); }
	public void setReapplySchedule(boolean v) { setBoolean(reapplySchedule, v, null); }

	/**
	 * The multiLine facet lets editors show the object list as multi-line text.
	 */
	public static final Property objectList = newProperty(Flags.READONLY, "", BFacets.make("multiLine", BBoolean.TRUE));
	public String getObjectList() { return getString(objectList); }
	public void setObjectList(String v) { setString(objectList, v, null); }

	/**
	 * Slot:CurrentValue
	 */
	public static final Property currentValue = newProperty(Flags.READONLY, false, null);
	public boolean getCurrentValue() { return getBoolean(currentValue); }
	public void setCurrentValue(boolean v) { setBoolean(currentValue, v, null); }

	/**
	 * Stays BAbsTime.NULL until a next event time is set.
	 */
	public static final Property nextEventTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
	public BAbsTime getNextEventTime() { return (BAbsTime)get(nextEventTime); }
	public void setNextEventTime(BAbsTime v) { set(nextEventTime, v, null); }

	/**
	 * Slot:nextEventValue
	 */
	public static final Property nextEventValue = newProperty(Flags.READONLY, false, null);
	public boolean getNextEventValue() { return getBoolean(nextEventValue); }
	public void setNextEventValue(boolean v) { setBoolean(nextEventValue, v, null); }

	//region Type

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BKmcCommanderSchedule.class);

	//endregion Type

	//region Constructors

	public BKmcCommanderSchedule() {}

	/**
	 * Sets only the four identity properties, so currentValue, nextEventTime and nextEventValue
	 * keep their defaults of false, NULL and false.
	 */
	public BKmcCommanderSchedule( String id, String scheduleType, boolean reapplySchedule, String objectList)
	{
		setId(id);
		setScheduleType(scheduleType);
		setReapplySchedule(reapplySchedule);
		setObjectList(objectList);
	}

	//endregion Constructors

	//region Methods

	@Override
	public Property add(String name, BValue value, String displayName)
	{
		// Null until the first call of this method creates the displayNames slot.
		BNameMap nameMap = (BNameMap)get(DISPLAY_NAMES);
		HashMap<String, BFormat> newMap = new HashMap<>();

		// Copy the original map over (can't modify existing map directly)
		if (nameMap!=null)
		{
			String[] keys = nameMap.list();
			for( String key : keys)
			{
				newMap.put( key, nameMap.get( key));
			}
		}

		// Update the map with the new display name (overwrite if it already exists)
		newMap.put( name, BFormat.make(displayName));

		// The first call adds the slot as hidden and later calls replace its value. For example,
		// adding "a" stores the map {a}, and adding "b" afterwards stores {a, b}.
		if( nameMap==null) {
			add(DISPLAY_NAMES, BNameMap.make(newMap), Flags.HIDDEN, new BasicContext());
		} else {
			set(DISPLAY_NAMES, BNameMap.make(newMap), new BasicContext());
		}

		// The display name is stored before the slot itself is added.
		return add(name,value);
	}

	//endregion Methods

	private static String DISPLAY_NAMES = "displayNames";

}
