/*
 * Schedules a single wake-up broadcast to alarmReceiver a given number of seconds from now, using
 * the most precise AlarmManager call the running Android version offers. Clients bind to the
 * service, reach the instance through AlarmBinder.getService, then call scheduleAlarm or
 * cancelAlarm. The AlarmManager and PendingIntent are built lazily by the first scheduleAlarm and
 * then shared with cancelAlarm, so cancelAlarm does nothing until an alarm has been scheduled.
 */
package com.ralsania.glimmer.framework.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ralsania.glimmer.framework.broadcastreciever.alarmReceiver;
import com.ralsania.glimmer.framework.core.LogManager;

import java.util.Calendar;

/**
 * Bound service that schedules a one-shot wake-up broadcast with action
 * "com.ralsania.glimmer.RESTART" to alarmReceiver.
 */
public class alarmService extends Service {
    private String logTag = "Alarm SERVICE"; // used by LogManager
    private final IBinder binder;
    /**
     * Built once by initAlarm and reused, so each schedule and cancel refers to the same
     * broadcast.
     */
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;

    private void initAlarm() {
        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.ralsania.glimmer.RESTART");
        i.setClass(this, alarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call,
        // and AlarmManager replaces an alarm set with an equal PendingIntent, so a new schedule
        // moves the pending alarm instead of adding a second one.
        pendingIntent = PendingIntent.getBroadcast(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancelAlarm() {
        if (alarmManager != null && pendingIntent != null) {
            LogManager.getInstance().logEntry(logTag, "cancel the alarm");
            alarmManager.cancel(pendingIntent);
        }
    }

    public alarmService() {
        binder = new AlarmBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class AlarmBinder extends Binder {
        public alarmService getService() {
            return alarmService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting does no work; START_STICKY only asks the system to recreate the service if its
        // process is killed.
        return START_STICKY;
    }

    /**
     * The target is wall-clock time plus seconds; e.g. a current time of T ms and seconds 30 give
     * an RTC time of T + 30000. RTC_WAKEUP wakes the device to deliver it.
     */
    public void scheduleAlarm(int seconds) {
        if (pendingIntent == null || alarmManager == null) {
            initAlarm();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);
        // From M on, setExactAndAllowWhileIdle lets the alarm fire during Doze; from KitKat, plain
        // set became inexact, so setExact is used there; older versions treat set as exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogManager.getInstance().logEntry(logTag, "set (ExactAndAllowWhileIdle) alarm to RTC "
                    + calendar.getTimeInMillis());
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LogManager.getInstance().logEntry(logTag, "set (Exact) alarm to RTC " + calendar.getTimeInMillis());
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            LogManager.getInstance().logEntry(logTag, "set alarm to RTC " + calendar.getTimeInMillis());
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

}
