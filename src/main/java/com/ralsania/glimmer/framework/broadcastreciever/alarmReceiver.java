/*
 * Reacts to the "com.ralsania.glimmer.RESTART" broadcast by decoding GlimmerManager's wake-up
 * reason into alarm, notification, sleep and wake flags. Sleep or wake reasons without an alarm
 * switch night mode directly. A notification reason may show the sleep notification. An alarm
 * reason either sets actionAfterAlarm and calls setAlarmType(2), or, when playback is refused,
 * postpones the alarm for battery and applies the night-mode switch at once. Unless that
 * postponement happened, alarmsChanged is cleared and the next alarm is scheduled.
 */
package com.ralsania.glimmer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;

public class alarmReceiver extends BroadcastReceiver {

	private static String tag="alarmReciever";
	/**
	 * Assigned only inside onReceive, and both handle methods dereference it, so they must run
	 * after that assignment.
	 */
	private GlimmerManager glimmerManager;

	public alarmReceiver() {

	}

	public void handleSleepAlarm() {
		if ( glimmerManager.makePhoneSleep )
			glimmerManager.enableNightMode();
		else
			LogManager.getInstance().logEntry(tag, "I woke up for : sleep, BUT USER DON'T WANT, I DO NOTHING");
	}	
	public void handleWakeAlarm() {
		if ( glimmerManager.makePhoneWakeUp )
			glimmerManager.disableNightMode();
		else
			LogManager.getInstance().logEntry(tag, "I woke up for : wake up, BUT USER DON'T WANT, I DO NOTHING");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if ( intent.getAction() != null && intent.getAction().equals("com.ralsania.glimmer.RESTART"))  {

			glimmerManager   = GlimmerManager.getInstance();
			LogManager.getInstance().logEntry(tag, "received alarm intent" );		

			glimmerManager.loadFonts();

			// last digit: 1 = alarm, 2 = notification; tens digit: 2 = sleep, 3 = wake up
			int reason=glimmerManager.getWakeUpReason();
			// Example: reason 21 gives alarm plus sleep, and 32 gives notification plus wake. A
			// reason of 0 sets no flag and is only logged.
			boolean flagIsAlarm = reason%10==1;
			boolean flagIsNotification = reason%10==2;
			boolean flagIsSleepAlarm = reason/10==2;
			boolean flagIsWakeAlarm = reason/10==3;

			LogManager.getInstance().logEntry(tag, "I woke up for : alarm? "+flagIsAlarm+" notify? "+flagIsNotification+" sleep? "+flagIsSleepAlarm+" wakeUp? "+flagIsWakeAlarm);
				

			if ( !flagIsNotification && !flagIsAlarm && !flagIsSleepAlarm && !flagIsWakeAlarm)
				LogManager.getInstance().logEntry(tag, "I woke up for : I don't funcking know ?!");
			
			// When the alarm itself will ring, night mode is not switched here; actionAfterAlarm
			// carries the switch instead.
			if ( flagIsSleepAlarm && !flagIsAlarm)
				handleSleepAlarm();
			if ( flagIsWakeAlarm && !flagIsAlarm)
				handleWakeAlarm();
			

			// The sleep notification appears only when the tens digit is not 2 and the "sleepmode"
			// preference is false.
			if ( flagIsNotification && !flagIsSleepAlarm
					&& !PreferenceManager.getInstance().getBoolean("sleepmode", false) ) {
				LogManager.getInstance().logEntry(tag, "NOTIFY BECAUSE YOU HAVE TO SLEEP");					
				glimmerManager.showSleepNotification();
			}

			boolean needAlarmReset=true;
			
			if ( flagIsAlarm ) {
				
				// On refusal, needAlarmReset becomes false, so setNextAlarm is not called by this
				// receiver for that broadcast.
				if ( ! glimmerManager.canWePlayAlarm()) {
					glimmerManager.postponeAlarmForBattery();
					if ( flagIsSleepAlarm)
						handleSleepAlarm();
					if ( flagIsWakeAlarm)
						handleWakeAlarm();					
					needAlarmReset=false;	
				} else {
				
					// After the alarm, 0 does nothing, 1 (sleep alarm) switches night mode on and 2
					// (wake-up alarm) switches it off.
					glimmerManager.actionAfterAlarm=0;
					if ( flagIsSleepAlarm)
						glimmerManager.actionAfterAlarm=1;
					if ( flagIsWakeAlarm)
						glimmerManager.actionAfterAlarm=2;
					glimmerManager.setAlarmType(2);
				}
			}
			
			// alarmsChanged is cleared before setNextAlarm runs.
			if ( needAlarmReset ) {
				glimmerManager.alarmsChanged = false;

				LogManager.getInstance().logEntry(tag, "setNextAlarm called by " + tag);
				glimmerManager.setNextAlarm();
			}
		}


	}

}
