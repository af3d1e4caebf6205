/*
 * Holds one schedule event as a Niagara component with seven read-only properties. Values come
 * from code, through the setters or the full constructor, not from user edits. Start, end,
 * priority and the repeat rules are kept as plain strings and are not parsed or checked here. The
 * id slot is also hidden.
 */
package com.obnenia.commander.gateway;

import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BKmcCommanderScheduleEvent extends BComponent {

	/**
	 * Slot:Id
	 */
	public static final Property id = newProperty(Flags.READONLY | Flags.HIDDEN, "", null);
	public String getId() { return getString(id); }
	public void setId(String v) { setString(id, v, null); }

	/**
	 * Defaults to false, and the string slots below default to empty, so an event built with the
	 * no-argument constructor has every slot blank.
	 */
	public static final Property allDay = newProperty(Flags.READONLY, false, null);
	public boolean getAllDay() { return getBoolean(allDay); }
	public void setAllDay(boolean v) { setBoolean(allDay, v, null); }

	public static final Property start = newProperty(Flags.READONLY, "", null);
	public String getStart() { return getString(start); }
	public void setStart(String v) { setString(start, v, null); }

	public static final Property end = newProperty(Flags.READONLY, "", null);
	public String getEnd() { return getString(end); }
	public void setEnd(String v) { setString(end, v, null); }

	/**
	 * Slot::priority
	 */
	public static final Property priority = newProperty(Flags.READONLY, "", null);
	public String getPriority() { return getString(priority); }
	public void setPriority(String v) { setString(priority, v, null); }

	public static final Property repeat = newProperty(Flags.READONLY, "", null);
	public String getRepeat() { return getString(repeat); }
	public void setRepeat(String v) { setString(repeat, v, null); }

	public static final Property repeatOn = newProperty(Flags.READONLY, "", null);
	public String getRepeatOn() { return getString(repeatOn); }
	public void setRepeatOn(String v) { setString(repeatOn, v, null); }

	@Override
	public Type getType() { return TYPE; }
	/**
	 * Registers the class with the Niagara type system, and getType returns it so the framework
	 * can identify instances.
	 */
	public static final Type TYPE = Sys.loadType(BKmcCommanderScheduleEvent.class);

    public BKmcCommanderScheduleEvent() {}

	/**
	 * Fills every slot through its own setter, so an event built here matches one built empty and
	 * then set field by field.
	 */
	public BKmcCommanderScheduleEvent( String id, boolean allDay, String start, String end, String priority, String repeat, String repeatOn)
	{
		setId(id);
		setAllDay(allDay);
		setStart(start);
		setEnd(end);
		setPriority(priority);
		setRepeat(repeat);
		setRepeatOn(repeatOn);
	}

}
