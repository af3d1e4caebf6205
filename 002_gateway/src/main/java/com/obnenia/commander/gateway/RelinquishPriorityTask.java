/*
 * A timer task that carries a slot path and a priority level, both stored when it is constructed.
 */
package com.obnenia.commander.gateway;

import java.util.TimerTask;

public class RelinquishPriorityTask extends TimerTask
{
	public RelinquishPriorityTask( String slotPath, int priority)
	{
		_slotPath = slotPath;
		_priority = priority;
	}

	@Override
	public void run()
    {
    }

	protected String _slotPath = "";
	protected int _priority = 0;


}
