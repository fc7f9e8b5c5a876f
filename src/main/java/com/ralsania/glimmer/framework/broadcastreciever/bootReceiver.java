/*
 * After boot, writes a log entry and asks the GlimmerManager singleton to schedule the next alarm.
 * If getInstance returns null, nothing is scheduled. The intent's action is never checked.
 */
package com.ralsania.glimmer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;

public class bootReceiver extends BroadcastReceiver {

     @Override
     public void onReceive(Context context, Intent intent){
         // Phone booted: schedule the next alarm again

    	 LogManager.getInstance().logEntry("BroadcastReceiver", "PHONE BOOT. Initialisation in progress");

    	 GlimmerManager glimmerManager   = GlimmerManager.getInstance();
         if (glimmerManager != null) {
             glimmerManager.setNextAlarm();
         }
     }

}
