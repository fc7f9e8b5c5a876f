package com.ralsania.glimmer.framework.data.time;

import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.tools.FormatUtils;

import java.util.Calendar;

/**
 * Stored as "hour,minute,mon,tue,wed,thu,fri,sat,sun,enabled,repeating,label".
 */
public class AlarmSetting {
	public int hour, minute;
	public boolean sunday, monday, tuesday, wednesday, thursday, friday, saturday;
	public boolean enabled;
	public boolean repeating;
	public boolean changed;
	public String label;
	/**
	 * Sentinel for a disabled alarm or a time not yet computed.
	 */
	public static int unsetTime=999999;
	private static String tag="alarm";
	
	public int timeToNow=unsetTime; // cached minutes until the alarm rings
	
	/**
	 * Strings with 10 or 11 fields are padded with repeating=true and a blank label. Any other
	 * count leaves all fields at their defaults, with label null. A comma inside a label changes
	 * the count.
	 */
	public AlarmSetting(String alarmString) {
		// -1 keeps an empty label, so toString of an alarm without label parses back
		String[] full=alarmString.split(",", -1);
		// 10 fields: no repeating flag, default to true
		if (full.length==10) {
			alarmString+=",true";
			full=alarmString.split(",");
		}
		// 11 fields: no label, add a blank one
		if (full.length==11) {
			alarmString+=", ";
			full=alarmString.split(",");
		}
		if (full.length!=12) return;
		
		hour    = FormatUtils.parseIntSafe(full[0]);
		minute  = FormatUtils.parseIntSafe(full[1]);
		monday  = FormatUtils.isTrue(full[2]);
		tuesday = FormatUtils.isTrue(full[3]);
		wednesday= FormatUtils.isTrue(full[4]);
		thursday= FormatUtils.isTrue(full[5]);
		friday  = FormatUtils.isTrue(full[6]);
		saturday= FormatUtils.isTrue(full[7]);
		sunday  = FormatUtils.isTrue(full[8]);
		enabled = FormatUtils.isTrue(full[9]);
		repeating=FormatUtils.isTrue(full[10]);
		label=FormatUtils.nullToEmpty(full[11]);
	}
	
	// number of days from currentDay until the next selected day
	private int getDayOffset(int currentDay, int alarmToNowDiff)
	{
		// currentDay 0 is Sunday through 6 is Saturday. Today counts only if the alarm time has not
		// passed; otherwise the same weekday returns 7. No selected day returns 0.
		if ( currentDay == 0 ){
			if ( sunday && alarmToNowDiff>=0 ) return 0;
			if ( monday) return 1;
			if ( tuesday) return 2;
			if ( wednesday) return 3;
			if ( thursday) return 4;
			if ( friday) return 5;
			if ( saturday) return 6;
			if ( sunday) return 7;
		}
		if ( currentDay == 1 ){
			if ( monday && alarmToNowDiff>=0 ) return 0;
			if ( tuesday ) return 1;
			if ( wednesday ) return 2;
			if ( thursday ) return 3;
			if ( friday ) return 4;
			if ( saturday ) return 5;
			if ( sunday ) return 6;
			if ( monday ) return 7;
		}
		if ( currentDay == 2 ){
			if ( tuesday && alarmToNowDiff>=0 ) return 0;
			if ( wednesday ) return 1;
			if ( thursday ) return 2;
			if ( friday ) return 3;
			if ( saturday ) return 4;
			if ( sunday ) return 5;
			if ( monday ) return 6;
			if ( tuesday ) return 7;
		}
		if ( currentDay == 3 ){
			if ( wednesday && alarmToNowDiff>=0 ) return 0;
			if ( thursday ) return 1;
			if ( friday ) return 2;
			if ( saturday ) return 3;
			if ( sunday ) return 4;
			if ( monday ) return 5;
			if ( tuesday ) return 6;
			if ( wednesday ) return 7;
		}
		if ( currentDay == 4 ){
			if ( thursday && alarmToNowDiff>=0 ) return 0;
			if ( friday ) return 1;
			if ( saturday ) return 2;
			if ( sunday ) return 3;
			if ( monday ) return 4;
			if ( tuesday ) return 5;
			if ( wednesday ) return 6;
			if ( thursday ) return 7;
		}
		if ( currentDay == 5 ){
			if ( friday && alarmToNowDiff>=0 ) return 0;
			if ( saturday ) return 1;
			if ( sunday ) return 2;
			if ( monday ) return 3;
			if ( tuesday ) return 4;
			if ( wednesday ) return 5;
			if ( thursday ) return 6;
			if ( friday ) return 7;
		}
		if ( currentDay == 6 ){
			if ( saturday && alarmToNowDiff>=0) return 0;
			if ( sunday ) return 1;
			if ( monday ) return 2;
			if ( tuesday ) return 3;
			if ( wednesday ) return 4;
			if ( thursday ) return 5;
			if ( friday ) return 6;
			if ( saturday ) return 7;
		}
		return 0;
	}
	/**
	 * Returns the cached value unless forced or unset; disabled alarms yield unsetTime.
	 */
	private int computeTimeToNow(boolean forceRefresh, int additionalMinutes)
	{
		// 60 minutes in a hour
		int MINUTES_IN_ONE_HOUR=60;
		
		// 24 hours in a day
		int HOURS_IN_ONE_DAY=24;
		
		// this date & hour to calculate from
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		
		if ( forceRefresh || timeToNow == unsetTime ) {
			
			if ( !enabled ) {
				LogManager.getInstance().logEntry(tag,"refresh getTimeToNow delay="+additionalMinutes);
				timeToNow = unsetTime;
			}
			else
			{						
				if (additionalMinutes!=0) {
					// Computes from the shifted time, so the result counts minutes from now plus
					// additionalMinutes.
					c.add(Calendar.MINUTE, additionalMinutes);
				}
				int currentDay=FormatUtils.weekdayToIndex(c.get(Calendar.DAY_OF_WEEK));
				
				// minutes left from now until midnight
				int minutesUntilMidnightfromNow=(MINUTES_IN_ONE_HOUR-c.get(Calendar.MINUTE))
						+ ((HOURS_IN_ONE_DAY-1)-c.get(Calendar.HOUR_OF_DAY))*MINUTES_IN_ONE_HOUR;
				// minutes from now to the alarm time today (negative when already passed)
				int alarmTimeToNow=((hour*MINUTES_IN_ONE_HOUR)+
						minute)-((c.get(Calendar.HOUR_OF_DAY)*MINUTES_IN_ONE_HOUR)+c.get(Calendar.MINUTE));
		
				// when is the day for alarm to reach now
				int dayOffset=getDayOffset(currentDay, alarmTimeToNow);
				// Example at 22:15 with an alarm at 7:00: minutes to midnight are
				// (60-15)+(23-22)*60=105, and today's difference is 420-1335=-915. A non-repeating
				// alarm ignores the day flags and gives 105+420=525.
				if (!repeating) {
					// already passed today: it rings tomorrow
					if ( alarmTimeToNow < 0 )
						alarmTimeToNow=minutesUntilMidnightfromNow+(hour*MINUTES_IN_ONE_HOUR)+minute;
				} else {
					// repeating days only				
					if (dayOffset!=0) {
						// Decremented because the minutes to midnight already cover the rest of
						// today. A next-day offset of 1 becomes 0, giving 525.
						dayOffset--;
						alarmTimeToNow=(dayOffset*HOURS_IN_ONE_DAY*MINUTES_IN_ONE_HOUR)+
								minutesUntilMidnightfromNow+(hour*MINUTES_IN_ONE_HOUR)+minute;
					}
				}
				
				timeToNow=alarmTimeToNow;

				LogManager.getInstance().logEntry(tag,"refresh getTimeToNow delay="+additionalMinutes+".   timeToNow is "+timeToNow);
			}
		}
		
		return timeToNow;
	}
	
	/**
	 * Uses the cached value when set.
	 */
	public int getTimeToNow() {
		return computeTimeToNow(false, 0);
	}

	/**
	 * Always recomputes and overwrites the cache.
	 */
	public int getTimeToNow(int additionalMinutes) {
		return computeTimeToNow(true, additionalMinutes);
	}

	@Override
	public String toString()
	{
		// Writes the field order the constructor reads, so the string parses back to the same
		// alarm.
		if (label==null)
			label="";
		return hour+","+minute+","+monday+","+tuesday+","+wednesday+","+thursday+","+friday+","+
			   saturday+","+sunday+","+enabled+","+repeating+","+label;
	}
}
