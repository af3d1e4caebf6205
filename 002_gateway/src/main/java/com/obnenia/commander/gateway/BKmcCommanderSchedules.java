/*
 * Keeps schedule entries as child slots and may only sit under the gateway service. Its add
 * override records a display name for each new child in a hidden name-map slot, then adds the
 * child itself. The map is rebuilt for each call: existing entries are copied into a new map
 * rather than changed in place.
 */
package com.obnenia.commander.gateway;

import java.util.HashMap;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

public class BKmcCommanderSchedules extends BComponent {

	public static final Property icon = newProperty(Flags.HIDDEN, BIcon.make("module://icons/x16/schedule.png"), null);
	public BIcon getIcon() { return (BIcon)get(icon); }
	public void setIcon(BIcon v) { set(icon, v, null); }

	//region Type

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BKmcCommanderSchedules.class);

	//endregion Type

	//region Methods

	@Override
	public boolean isParentLegal(BComponent parent)
	{
		// Any other parent, including null, is refused.
		if( parent instanceof BKmcCommanderGatewayService)
			return true;
		else
			return false;
	}

	@Override
	public Property add(String name, BValue value, String displayName)
	{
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

		// The first call creates the hidden slot through the four-argument overload, so this
		// override is not re-entered.
		if( nameMap==null) {
			add(DISPLAY_NAMES, BNameMap.make(newMap), Flags.HIDDEN, new BasicContext());
		} else {
			set(DISPLAY_NAMES, BNameMap.make(newMap), new BasicContext());
		}

		// The two-argument overload adds the child, and the name map already holds its entry by
		// this point.
		return add(name,value);
	}

	//endregion Methods

	private static String DISPLAY_NAMES = "displayNames";

}
