/*
 * Sorts alarms with null entries first, then enabled alarms by fewest minutes until they ring,
 * then disabled alarms, which all compare equal.
 */
package com.ralsania.glimmer.framework.data.time;

import java.util.Comparator;

public class AlarmComparator implements Comparator {

	public int compareAlarms(AlarmSetting alarm1, AlarmSetting alarm2 ) {

		if ( alarm1 == null || alarm2==null) {
			if ( alarm1 ==null && alarm2== null) 
				return 0;
			else
				if ( alarm1 == null) return -1;
			else
				if ( alarm2 == null) return 1;
		}

		if ( alarm1.enabled && ! alarm2.enabled )
			return -1;

		if ( ! alarm1.enabled && alarm2.enabled )
			return 1;

		if ( ! alarm1.enabled && ! alarm2.enabled )
			return 0;

		// Example: an enabled alarm due in 30 minutes sorts before one due in 120, and both sort
		// before any disabled alarm.
		if ( alarm1.getTimeToNow() < alarm2.getTimeToNow() )
			return -1;

		if ( alarm1.getTimeToNow() > alarm2.getTimeToNow() )
			return 1;
		
		return 0;
	}

	@Override
	public int compare(Object alarm1, Object alarm2) {
		// A non-AlarmSetting argument fails the cast with ClassCastException.
		return compareAlarms((AlarmSetting)alarm1, (AlarmSetting)alarm2);		
	}

}
