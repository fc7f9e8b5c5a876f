/*
 * Robolectric tests drive the night controls of the main screen, mostly on pager page 3, and check
 * what each control writes to PreferenceManager and which alarm it leaves in AlarmManager. setUp
 * gets a fresh manager from TestSupport.freshApp and makes any bind to alarmService return a live
 * binder. Fields set on gm before a screen is built are the ones that screen shows. nextWakeUp
 * idles the main looper before it reads the shadow, so posted scheduling work runs first. fire
 * stores a wake-up reason and then calls alarmReceiver directly, so a test can replay reasons in
 * order against the state that earlier calls left.
 */
package com.ralsania.glimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.activity.paymentIntroduceActivity;
import com.ralsania.glimmer.display.widgets.StyledSwitch;
import com.ralsania.glimmer.framework.broadcastreciever.alarmReceiver;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;
import com.ralsania.glimmer.framework.services.alarmService;
import com.ralsania.glimmer.framework.tools.FormatUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The Night-mode tab, switching night mode on and off, automatic sleep/wake, the bedtime alert. */
@RunWith(RobolectricTestRunner.class)
public class NightModeTest {
    /**
     * Milliseconds per minute. Alarm times are floored to whole minutes with it, so comparisons
     * ignore seconds.
     */
    private static final long MINUTE = 60000L;

    private Context app;
    private GlimmerManager gm;
    private PreferenceManager prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reports exact alarms as allowed before any screen or service is created in this test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Any bindService aimed at alarmService is answered with the binder of a service that
        // Robolectric has already created, so code that binds to it gets a working connection.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, alarmService.class), Robolectric.setupService(alarmService.class).onBind(null));
        // Every test starts from a freshly reset manager. PreferenceManager is read as a singleton
        // after that reset.
        gm = TestSupport.freshApp();
        prefs = PreferenceManager.getInstance();
    }

    private static void idle() {
        // Runs every task posted to the main looper that is due now. Delayed tasks need
        // idleMainLooper with a duration instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private glimmerActivity nightTab() {
        // Page index 3 of the pager holds the night controls. The idle after setCurrentItem lets
        // that page build its views before any findViewById.
        glimmerActivity main = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        main.pager.setCurrentItem(3);
        idle();
        return main;
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean checked(Activity a, int id) {
        View v = a.findViewById(id);
        // A StyledSwitch is read through its own isChecked. Any other id must be a CompoundButton
        // or the cast fails.
        return v instanceof StyledSwitch ? ((StyledSwitch) v).isChecked() : ((CompoundButton) v).isChecked();
    }

    /** A tap on a StyledSwitch reaches its inner switch. */
    static void flip(Activity a, int id) {
        a.findViewById(id).findViewById(R.id.switch_bt).performClick();
    }

    private long nextWakeUp() {
        idle();
        // Returns the earliest scheduled alarm, or -1 when none is scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // Dividing and then multiplying drops the seconds: 1000065432 / 60000 = 16667, and 16667 *
        // 60000 = 1000020000.
        return alarm == null ? -1 : alarm.triggerAtTime / MINUTE * MINUTE;
    }

    /** Wall-clock millis of the next hour:minute, from the current minute on. */
    private static long nextAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time counts as today's unless it is more than a minute in the past. At 23:05:30,
        // nextAt(23, 5) stays today. At 23:10 it moves to tomorrow's 23:05.
        if (c.getTimeInMillis() < System.currentTimeMillis() - MINUTE) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** The alarmReceiver wake-up as scheduled with this reason. */
    private void fire(int reason) {
        // The reason is stored before onReceive runs. The receiver is called directly with the
        // RESTART action rather than through AlarmManager, and the idle then runs whatever the
        // receiver posted.
        prefs.putInt("wakeUpReason", reason);
        new alarmReceiver().onReceive(app, new Intent("com.ralsania.glimmer.RESTART"));
        idle();
    }

    private Notification sleepAlert() {
        // Finds the notification by its title text, not by id. The method returns null when no
        // sleep notification is posted.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (app.getString(R.string.notification_sleep_title).equals(shadowOf(n).getContentTitle().toString())) return n;
        }
        return null;
    }

    /**
     * Paid status and both automatic switches are set before the screen is built, because unpaid
     * taps on the time rows open the upsell (see unpaidUsersGetTheUpsellOnThePaidControls).
     */
    @Test
    public void nightAndDayTimesFromThePickerShowOnTheTabAndScheduleTheSwitch() {
        gm.isPaid = true;
        gm.makePhoneSleep = true;
        gm.makePhoneWakeUp = true;
        glimmerActivity main = nightTab();

        main.findViewById(R.id.night_mode_time).performClick();
        idle();
        // Only checks that the tap opened exactly one time-picker fragment. The chosen time is
        // then delivered by calling onDialogTimeSet directly.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.codetroopers.betterpickers.timepicker.TimePickerDialogFragment).count());
        main.onDialogTimeSet(R.id.night_mode_time, 23, 5);
        assertEquals(FormatUtils.formatTime(23, 5, gm.use12HourFormat), text(main, R.id.night_mode_time));
        // The stored value begins with "hour,minute,", here "23,5,".
        assertTrue(prefs.getString("timeToSleep", "").startsWith("23,5,"));

        main.findViewById(R.id.day_mode_time).performClick();
        idle();
        main.onDialogTimeSet(R.id.day_mode_time, 6, 30);
        assertEquals(FormatUtils.formatTime(6, 30, gm.use12HourFormat), text(main, R.id.day_mode_time));
        assertTrue(prefs.getString("timeToWakeUp", "").startsWith("6,30,"));
        // With both switches on, the next alarm is whichever comes first: the next 23:05 or the
        // next 06:30.
        assertEquals(Math.min(nextAt(23, 5), nextAt(6, 30)), nextWakeUp());
    }

    /**
     * Write-settings is refused first, so the switch has to ask for both grants in turn.
     */
    @Test
    public void autoNightSwitchAsksForBothGrantsThenTurnsOn() {
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        glimmerActivity main = nightTab();
        ShadowActivity screen = shadowOf(main);

        flip(main, R.id.night_mode_activate_auto);
        Intent ask = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        // The switch stays off while the system settings screen is open.
        assertFalse(checked(main, R.id.night_mode_activate_auto));

        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result comes back. The result then triggers the second
        // request, for notification-policy access.
        screen.receiveResult(ask, Activity.RESULT_OK, null);
        ask = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, ask.getAction());

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        screen.receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(checked(main, R.id.night_mode_activate_auto));
        assertTrue(prefs.getBoolean("makePhoneSleep", false));
        // With no bedtime set in the fresh state, the next alarm lands at 22:00.
        assertEquals(nextAt(22, 0), nextWakeUp());
    }

    /**
     * In the fresh state the three night actions are on, so one click on each stores false. The
     * assertions read with a default of true so that a missing key also fails.
     */
    @Test
    public void actionsAndDayModeSettingsAreSaved() {
        gm.isPaid = true;
        gm.makePhoneSleep = true;
        glimmerActivity main = nightTab();
        main.findViewById(R.id.night_mode_action_sounds).performClick();
        main.findViewById(R.id.night_mode_action_brightness).performClick();
        main.findViewById(R.id.night_mode_action_sync).performClick();
        assertFalse(prefs.getBoolean("silentWhenSleep", true));
        assertFalse(prefs.getBoolean("lowBrigtnessWhenSleep", true));
        assertFalse(prefs.getBoolean("shutDownInternetSyncWhenSleep", true));

        flip(main, R.id.day_mode_activate_auto);
        main.findViewById(R.id.day_mode_after_alarm).performClick();
        assertTrue(prefs.getBoolean("makePhoneWakeUp", false));
        assertTrue(prefs.getBoolean("makePhoneWakeUpOnAlarm", false));
    }

    /**
     * Both automatic switches are on, so an unpaid tap reaches each paid control rather than a
     * disabled row.
     */
    @Test
    public void unpaidUsersGetTheUpsellOnThePaidControls() {
        gm.makePhoneSleep = true;
        gm.makePhoneWakeUp = true;
        glimmerActivity main = nightTab();
        for (int id : new int[] {R.id.night_mode_time, R.id.night_mode_action_sounds, R.id.night_mode_action_brightness,
                R.id.night_mode_action_sync, R.id.day_mode_time, R.id.day_mode_after_alarm}) {
            main.findViewById(id).performClick();
            // getNextStartedActivity also pops the intent, so each loop pass sees only its own
            // tap.
            assertEquals(paymentIntroduceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // After the upsell, the sounds action is still checked, the after-alarm option is still
        // unchecked, and silentWhenSleep was never set to true.
        assertTrue(checked(main, R.id.night_mode_action_sounds));
        assertFalse(checked(main, R.id.day_mode_after_alarm));
        assertFalse(prefs.getBoolean("silentWhenSleep", false));
    }

    /**
     * The cycles list runs 3 to 8, so index 3 picks 6. The minutes list runs 10 to 60 in steps of
     * 10, so index 0 picks 10. The night is then 6 * 90 + 10 = 550 minutes, shown as 09 h 10.
     */
    @Test
    public void sleepCyclesAndFallAsleepTimeThroughTheNumberPicker() {
        glimmerActivity main = nightTab();
        main.findViewById(R.id.nb_cycles).performClick();
        pick(3); // 3,4,5,[6],7,8
        main.findViewById(R.id.nb_time_asleep).performClick();
        pick(0); // [10],20..60
        assertEquals(6, prefs.getInt("nbrSleepCycles", 0));
        assertEquals(10, prefs.getInt("durationFallAsleep", 0));
        assertEquals("6", text(main, R.id.nb_cycles));
        assertEquals("10", text(main, R.id.nb_time_asleep));
        assertEquals("6 sleep cycles: 09 h 10 of sleep", text(main, R.id.notify_sleep_notif));
        assertEquals("Time to fall asleep: 10 minutes", text(main, R.id.notify_sleep_asleep));
    }

    /** Scrolls the open number picker to index and presses OK. */
    private static void pick(int index) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.number_picker);
        // setValueInternal is a private NumberPicker method, reached through reflection. Passing
        // true as the second argument notifies the value-change listener, as a scroll would.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
        // Pressing OK stores the picked value. The idle lets the tab refresh its labels before the
        // test reads them.
        dialog.findViewById(R.id.ok).performClick();
        idle();
    }

    /**
     * An alarm exists, notification-policy access is granted (Android needs it to set the ringer
     * to silent), brightness is 255, the ring volume is 5, the notification volume is 0 and master
     * sync is on. Each of these is a value the switch must change and then put back.
     */
    @Test
    public void homeSwitchSilencesAndDimsThenRestores() {
        gm.addAlarm(new AlarmSetting("7,0,true,true,true,true,true,true,true,true,true,wake"));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0); // muted notifications stay muted, ringer on
        gm.shutDownInternetSyncWhenSleep = true;
        ContentResolver.setMasterSyncAutomatically(true);
        glimmerActivity main = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        idle();

        // The switch is flipped on the page that the screen opens on, without moving to the night
        // tab. The 300 ms idle lets delayed posted work run.
        flip(main, R.id.night_mode);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Night mode dims to 18 out of 255.
        assertEquals(18, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertTrue(prefs.getBoolean("sleepmode", false));
        assertEquals(app.getString(R.string.night_mode_status_on), text(main, R.id.night_mode_status));
        assertTrue(checked(main, R.id.night_mode));

        flip(main, R.id.night_mode);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Turning the switch off puts back the ringer mode, the 255 brightness and master sync as
        // they were before.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertFalse(prefs.getBoolean("sleepmode", true));
        assertEquals(app.getString(R.string.night_mode_status_off), text(main, R.id.night_mode_status));
    }

    /**
     * The alarm rings 600 whole minutes from now. Bedtime is set 5 * 90 + 20 = 470 minutes
     * earlier, which is 130 minutes from now. That figure comes from the default night length
     * checked in the last test.
     */
    @Test
    public void sleepAlertFiresAtBedtimeBeforeTheNextAlarm() throws Exception {
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis((System.currentTimeMillis() / MINUTE + 600) * MINUTE);
        gm.addAlarm(new AlarmSetting(ring.get(Calendar.HOUR_OF_DAY) + "," + ring.get(Calendar.MINUTE)
                + ",true,true,true,true,true,true,true,true,true,wake"));
        glimmerActivity main = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        flip(main, R.id.alert_sleep);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        Calendar bed = Calendar.getInstance();
        bed.setTimeInMillis(ring.getTimeInMillis() - (5 * 90 + 20) * MINUTE);
        assertEquals(bed.getTimeInMillis(), nextWakeUp());
        String bedtime = FormatUtils.formatTime(bed.get(Calendar.HOUR_OF_DAY), bed.get(Calendar.MINUTE), gm.use12HourFormat);
        // The detail text is the alert_sleep_detail_on string with _time_ replaced by the
        // formatted bedtime.
        assertEquals(app.getString(R.string.alert_sleep_detail_on).replace("_time_", bedtime), text(main, R.id.alert_sleep_detail));

        // Sending the scheduled PendingIntent runs the bedtime wake-up as AlarmManager would.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        idle();
        // the alert counts the night as the Night tab does
        main.pager.setCurrentItem(3);
        idle();
        // Moving to the night tab fills notify_sleep_notif, and the notification's big text must
        // end with that same text.
        assertTrue(shadowOf(sleepAlert()).getBigText().toString().endsWith(text(main, R.id.notify_sleep_notif)));
        // After the bedtime alert, the next wake-up moves to the alarm time minus
        // softWakeUpDuration minutes.
        assertEquals(ring.getTimeInMillis() - gm.softWakeUpDuration * MINUTE, nextWakeUp());
    }

    /**
     * Each fire depends on the state that the calls before it left. Reason 20 turns night mode on
     * only when makePhoneSleep is set. Reason 30 turns it off only when makePhoneWakeUp is set.
     * Reason 2 posts no alert while night mode is on. Reason 22 turns night mode on without an
     * alert. Reason 32 turns it off and posts the alert. Reason 21 leaves it off and sets
     * actionAfterAlarm to 1 and clockAlarmType to 2.
     */
    @Test
    public void wakeUpReasonsSwitchNightModeAsTheSettingsSay() {
        fire(20);
        assertFalse(gm.isNightModeOn()); // automatic night mode is off
        gm.makePhoneSleep = true;
        fire(20);
        assertTrue(gm.isNightModeOn());
        fire(30);
        assertTrue(gm.isNightModeOn()); // automatic day mode is off
        gm.makePhoneWakeUp = true;
        fire(2);
        assertNull(sleepAlert()); // already asleep
        fire(30);
        assertFalse(gm.isNightModeOn());

        fire(22); // bedtime alert and sleep at once: sleep wins
        assertTrue(gm.isNightModeOn());
        assertNull(sleepAlert());
        fire(32);
        assertFalse(gm.isNightModeOn());
        assertTrue(sleepAlert() != null);

        fire(21); // the alarm screen switches after the alarm
        assertFalse(gm.isNightModeOn());
        assertEquals(1, gm.actionAfterAlarm);
        assertEquals(2, gm.clockAlarmType);
    }

    @Test
    public void nightDurationIsCyclesOfNinetyMinutesPlusFallingAsleep() {
        // The fresh state gives 5 cycles and 20 minutes, so 5 * 90 + 20 = 470. With 8 cycles and
        // 60 minutes the result is 8 * 90 + 60 = 780.
        assertEquals(5 * 90 + 20, gm.getNightDuration());
        gm.sleepCycles = 8;
        gm.fallAsleepDuration = 60;
        assertEquals(780, gm.getNightDuration());
    }
}
