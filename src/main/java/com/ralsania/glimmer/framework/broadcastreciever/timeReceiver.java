/*
 * On every broadcast it receives, logs a time-or-package-change message and asks the
 * GlimmerManager singleton to schedule the next alarm again. The intent's action is not inspected,
 * and a null manager skips both the log and the scheduling.
 */
package com.ralsania.glimmer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;

public class timeReceiver extends BroadcastReceiver {

     @Override
     public void onReceive(Context context, Intent intent){
         // Time or package data changed: schedule the next alarm again

         GlimmerManager glimmerManager   = GlimmerManager.getInstance();
         if (glimmerManager != null) {
         LogManager.getInstance().logEntry("BroadcastReceiver", "TIME CHANGED or PACKAGE DATAS MANIPULATED. Need to set next alarm.");
             glimmerManager.setNextAlarm();
         }
     }

}
