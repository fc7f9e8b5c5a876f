/*
 * Logs a package-update message and then, if the GlimmerManager singleton exists, schedules the
 * next alarm again. The intent is not read, and the log entry is written even when no manager
 * exists.
 */
package com.ralsania.glimmer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;

public class upgradeReceiver extends BroadcastReceiver {

     @Override
     public void onReceive(Context context, Intent intent){
         // Package updated: schedule the next alarm again

    	 LogManager.getInstance().logEntry("BroadcastReceiver", "PACKAGE UPDATED. Initialisation in progress");

         GlimmerManager glimmerManager   = GlimmerManager.getInstance();
         if (glimmerManager != null) {
             glimmerManager.setNextAlarm();
         }
     }

}
