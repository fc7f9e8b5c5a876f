/*
 * Robolectric tests for the Alarms tab, the alarm editor activity and the alarm the app hands to
 * the system AlarmManager. startApp first prepares the environment (exact alarms allowed,
 * alarmService bindable, animation frames paused) and then returns a fresh manager. Tests create
 * alarms either through the UI, where edit drives newAlarmClockActivity and its time picker
 * dialog, or directly on GlimmerManager. Results are read from the list rows, from reloaded state
 * after TestSupport.freshApp, and from ShadowAlarmManager, where scheduled expects exactly one
 * pending alarm. Times come from fromNow, so every expected trigger is relative to the clock and
 * is compared with a 2000 ms tolerance.
 */
package com.ralsania.glimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.activity.newAlarmClockActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The Alarms tab, the editor with its time picker, and scheduling with the system. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * One minute in milliseconds. Times are rounded down to it, and offsets, including
     * softWakeUpDuration, are multiplied by it.
     */
    private static final long MINUTE = 60000L;

    private Context app;
    private GlimmerManager gm;
    /**
     * Set by openAlarmsTab. edit pauses and resumes it around the editor, so the tab must be
     * opened before edit is called.
     */
    private ActivityController<glimmerActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        gm = startApp();
    }

    /** The app starts on a device where a targetSdk-28 app may set exact alarms. */
    static GlimmerManager startApp() {
        Context app = RuntimeEnvironment.getApplication();
        // Set before freshApp runs, so it applies to anything the app schedules from then on.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The system binds alarmService when asked.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, alarmService.class), Robolectric.setupService(alarmService.class).onBind(null));
        // Animation frames follow the test's clock instead of pushing it on.
        ShadowChoreographer.setPaused(true);
        // The environment is set up first, so whatever freshApp starts can bind alarmService and
        // schedule alarms.
        return TestSupport.freshApp();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper over the next frame, where the views are laid out. */
    static void frame() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due. Layout passes
        // posted for the next frame run here.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Calendar at hours:minutes from now, seconds cleared. */
    static Calendar fromNow(int hours, int minutes) {
        Calendar c = Calendar.getInstance();
        // Truncates the current time to a whole minute before adding the offset. At 10:42:37,
        // fromNow(4, 30) gives 15:12:00 in the default time zone. The clock is read once per call,
        // so two calls can straddle a minute boundary.
        c.setTimeInMillis((System.currentTimeMillis() / MINUTE) * MINUTE + (hours * 60L + minutes) * MINUTE);
        return c;
    }

    /** "h,m,(7 days),enabled,repeating,label", every day. */
    static AlarmSetting alarmAt(Calendar c, boolean repeating, String label) {
        // Uses HOUR_OF_DAY, so 15:12 becomes "15,12,...". Eight true fields follow, then repeating
        // and label. A comma inside label would put an extra comma in the string; the labels
        // passed here have none.
        return new AlarmSetting(c.get(Calendar.HOUR_OF_DAY) + "," + c.get(Calendar.MINUTE)
                + ",true,true,true,true,true,true,true,true," + repeating + "," + label);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The one alarm the system holds, in ms since the epoch. */
    private long scheduled() {
        // Asserting a single scheduled alarm first makes peekNextScheduledAlarm unambiguous. It
        // also catches a stale alarm left beside the new one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        return alarms().peekNextScheduledAlarm().triggerAtTime;
    }

    private RecyclerView openAlarmsTab() {
        // A frame runs after setup and again after moving to page 1, the second page, so the list
        // is attached and laid out before it is fetched.
        main = Robolectric.buildActivity(glimmerActivity.class).setup();
        frame();
        main.get().pager.setCurrentItem(1);
        frame();
        return (RecyclerView) main.get().findViewById(R.id.list);
    }

    private View row(RecyclerView list, int position) {
        // RecyclerView binds rows only during layout. Measuring and laying out at a fixed
        // 1080x1920 first makes findViewHolderForAdapterPosition return a holder; for an unbound
        // position it returns null and itemView would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    /** The list shows the device's 12-hour clock (Robolectric's default locale). */
    static String shown(Calendar c) {
        // For example, 15:12 formats as "3:12PM" and is lowercased to "3:12pm", matching a row's
        // hour text joined with its trimmed am/pm text.
        return new java.text.SimpleDateFormat("h:mma", java.util.Locale.US).format(c.getTime()).toLowerCase();
    }

    private static void clickText(View v, String text) {
        // Walks the whole tree depth-first and clicks every TextView whose text equals text
        // exactly, not just the first one found.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clickText(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    /**
     * The user leaves the main screen through `view`, sets the time in the editor's time picker
     * (12-hour keypad), types a label when given, picks the days by their toggles (repeat on when
     * any), presses save or delete and comes back.
     */
    private void edit(View view, Calendar time, String label, int saveOrDelete, int... dayToggles) {
        // The click must start newAlarmClockActivity. Robolectric does not launch started
        // activities by itself, so the recorded intent is used to build the editor.
        view.performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(newAlarmClockActivity.class.getName(), started.getComponent().getClassName());
        // Pausing the main screen mirrors leaving it. It is resumed once the editor finishes, so
        // whatever it does on resume has run before the assertions.
        main.pause();
        newAlarmClockActivity editor = Robolectric.buildActivity(newAlarmClockActivity.class, started).setup().get();
        if (time != null) {
            // Tapping the time area opens the dialog fragment tagged "time_dialog". The frame lets
            // it attach before it is looked up.
            editor.findViewById(R.id.main_alarm_background).performClick();
            frame();
            View picker = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("time_dialog"))
                    .getDialog().getWindow().getDecorView();
            int h = time.get(Calendar.HOUR), m = time.get(Calendar.MINUTE);
            // Builds the keys for the 12-hour keypad. HOUR runs 0 to 11, so 0 becomes 12, and
            // minutes under 10 get a leading zero. For example, 15:05 gives "305" then PM, and
            // 00:07 gives "1207" then AM.
            String keys = (h == 0 ? 12 : h) + (m < 10 ? "0" : "") + m;
            for (char key : keys.toCharArray()) {
                clickText(picker, String.valueOf(key));
            }
            clickText(picker, time.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
            clickText(picker, "OK");
            frame();
        }
        if (label != null) {
            ((EditText) editor.findViewById(R.id.alarmLabel)).setText(label);
        }
        android.widget.CheckBox repeat = (android.widget.CheckBox) editor.findViewById(R.id.repeat);
        // Repeat is clicked only when its state differs from whether any day toggles were given,
        // so it ends up on exactly when days are set.
        if (repeat.isChecked() != dayToggles.length > 0) {
            repeat.performClick();
        }
        if (dayToggles.length > 0) {
            // All seven days are cleared before the requested ones are set, so no day preset by
            // the editor survives.
            for (int id : new int[]{R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday,
                    R.id.saturday, R.id.sunday}) {
                ((ToggleButton) editor.findViewById(id)).setChecked(false);
            }
            for (int id : dayToggles) {
                ((ToggleButton) editor.findViewById(id)).setChecked(true);
            }
        }
        // Save or delete must finish the editor; otherwise the assertion fails before the main
        // screen is resumed.
        editor.findViewById(saveOrDelete).performClick();
        assertTrue(editor.isFinishing());
        main.resume();
        frame();
    }

    @Test
    public void addingTwoAlarmsListsThemAndSchedulesTheEarliestLessSoftWakeUp() {
        RecyclerView list = openAlarmsTab();
        Calendar late = fromNow(9, 0), early = fromNow(4, 30);

        // The later alarm is added first, with a comma in its label and Monday and Friday set. The
        // earlier alarm gets no days, so repeat stays off.
        edit(main.get().findViewById(R.id.addAlarm), late, "Work, gym", R.id.save_alarm, R.id.monday, R.id.friday);
        edit(main.get().findViewById(R.id.addAlarm), early, "Early", R.id.save_alarm);

        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0), second = row(list, 1);
        assertEquals(shown(late), text(first, R.id.hour) + text(first, R.id.hour_ampm));
        // The comma typed into the label is expected back as a space, which is why the text has
        // two spaces.
        assertEquals("Work  gym", text(first, R.id.label));
        assertEquals("Early", text(second, R.id.label));
        // Mon and Fri lit on the first row only; the second, not repeating, lights no day.
        int on = app.getResources().getColor(R.color.my_primary_dark);
        assertEquals(on, ((TextView) first.findViewById(R.id.mon)).getCurrentTextColor());
        assertEquals(on, ((TextView) first.findViewById(R.id.fri)).getCurrentTextColor());
        assertFalse(on == ((TextView) first.findViewById(R.id.tue)).getCurrentTextColor());
        assertFalse(on == ((TextView) second.findViewById(R.id.mon)).getCurrentTextColor());
        // Lit days read on the row's card.
        assertTrue(Math.abs(luma(on) - luma(app.getResources().getColor(R.color.card_background))) > 100);

        // Only the earlier alarm is scheduled, brought forward by the soft wake-up. For example,
        // with a 30-minute duration, 4:30 from now becomes 4:00 from now.
        long expected = early.getTimeInMillis() - gm.softWakeUpDuration * MINUTE;
        assertEquals(expected, scheduled(), 2000);
    }

    private static double luma(int color) {
        // A weighted sum of the channels, from 0 to 255. The test requires a difference over 100
        // between the lit text and the card.
        return 0.3 * Color.red(color) + 0.59 * Color.green(color) + 0.11 * Color.blue(color);
    }

    @Test
    public void twelveHourTimesShowMidnightAsTwelveAmAndNoonAsPm() {
        // Midnight shows as 12am and noon as pm. The 24-hour form keeps the hour unpadded, as in
        // 0:15.
        assertEquals("12:15am", FormatUtils.formatTime(0, 15, true));
        assertEquals("12:05pm", FormatUtils.formatTime(12, 5, true));
        assertEquals("11:59pm", FormatUtils.formatTime(23, 59, true));
        assertEquals("0:15", FormatUtils.formatTime(0, 15, false));

        // Eight true fields, then repeating true and the label Late, for an alarm at 0:15.
        gm.addAlarm(new AlarmSetting("0,15,true,true,true,true,true,true,true,true,true,Late"));
        RecyclerView list = openAlarmsTab();
        assertEquals("12:15am", text(row(list, 0), R.id.hour) + text(row(list, 0), R.id.hour_ampm));
        row(list, 0).findViewById(R.id.hour).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        View editor = Robolectric.buildActivity(newAlarmClockActivity.class, started).setup().get().getWindow().getDecorView();
        // The editor shows hours, minutes and am/pm in separate fields. For 0:15 they must read
        // 12, 15 and am.
        assertEquals("12 15am", text(editor, R.id.hours) + " " + text(editor, R.id.minutes) + text(editor, R.id.ampm));
    }

    @Test
    public void switchingOffEditingAndDeletingShowInTheListAndSurviveARestart() {
        // Three repeating alarms at two, three and five hours ahead. Rows 0 to 2 are expected to
        // hold them in that order.
        gm.addAlarm(alarmAt(fromNow(2, 0), true, "A"));
        gm.addAlarm(alarmAt(fromNow(3, 0), true, "B"));
        gm.addAlarm(alarmAt(fromNow(5, 0), true, "C"));
        RecyclerView list = openAlarmsTab();
        Calendar moved = fromNow(7, 15);

        row(list, 0).findViewById(R.id.checkbox).performClick();          // A off
        edit(row(list, 1).findViewById(R.id.hour), moved, "", R.id.save_alarm);    // B to +7:15, label cleared
        edit(row(list, 2).findViewById(R.id.label), null, null, R.id.delete_alarm); // C gone
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(((android.widget.Switch) row(list, 0).findViewById(R.id.checkbox)).isChecked());
        assertEquals(shown(moved), text(row(list, 1), R.id.hour) + text(row(list, 1), R.id.hour_ampm));
        // B is the only enabled alarm left.
        assertEquals(moved.getTimeInMillis() - gm.softWakeUpDuration * MINUTE, scheduled(), 2000);

        // After the reload, the switched-off state, the label and the moved time must all come
        // back.
        gm = TestSupport.freshApp();
        list = openAlarmsTab();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("A", text(row(list, 0), R.id.label));
        assertFalse(((android.widget.Switch) row(list, 0).findViewById(R.id.checkbox)).isChecked());
        assertEquals(shown(moved), text(row(list, 1), R.id.hour) + text(row(list, 1), R.id.hour_ampm));
    }

    @Test
    public void bootTimeChangeAndUpgradeReschedule() {
        Calendar ring = fromNow(6, 0);
        gm.addAlarm(alarmAt(ring, true, "A"));
        // Lets anything addAlarm posted run, so the alarm is held by the system before the first
        // cancel.
        idle();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // Cancelling through the scheduled alarm's own PendingIntent removes it, so each
            // broadcast has to schedule the alarm again from nothing.
            manager.cancel(alarms().peekNextScheduledAlarm().operation);
            assertNull(alarms().peekNextScheduledAlarm());
            // setPackage makes the broadcast explicit to the app's package. The action string is
            // used as the assertion message, so a failure names the action that failed.
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            idle();
            assertEquals(action, ring.getTimeInMillis() - gm.softWakeUpDuration * MINUTE, scheduled(), 2000);
        }
    }

    /** Process start with nothing stored but `alarm` (enabled, every day) and the night settings off. */
    private void startWith(AlarmSetting alarm) {
        // commit writes synchronously, so freshApp below sees no alarm or setting from an earlier
        // case.
        app.getSharedPreferences("ralsaniaGlimmer", Context.MODE_PRIVATE).edit().clear().commit();
        gm = TestSupport.freshApp();
        if (alarm != null) {
            // The alarm is added to the list directly, not through addAlarm, so nothing is
            // scheduled until assertNext calls setNextAlarm.
            gm.alarms.add(alarm);
        }
    }

    private void assertNext(long at, int reason) {
        // Recomputes the next system alarm. The reason is read only after the posted work has run.
        gm.setNextAlarm();
        idle();
        assertEquals(at, scheduled(), 2000);
        assertEquals(reason, gm.getWakeUpReason());
    }

    @Test
    public void setNextAlarmPicksTheEarliestWakeUpAndItsReason() {
        Calendar ring = fromNow(10, 0);
        Calendar start = fromNow(9, 30);     // ring less the 30 min soft wake-up
        // Time strings for the night and day settings: one in the same minute as the soft wake-up
        // start, one an hour from now.
        String atStart = alarmAt(start, true, "").toString(), earlier = alarmAt(fromNow(1, 0), true, "").toString();

        // Each case restarts with cleared storage and a fresh manager, so flags set in an earlier
        // case do not carry over.
        startWith(alarmAt(ring, true, "A"));
        assertNext(start.getTimeInMillis(), 1);

        startWith(alarmAt(ring, true, "A"));      // night mode at 1 h from now
        gm.makePhoneSleep = true;
        gm.sleepTime = earlier;
        // The sleep time an hour from now comes first. It lies 9:30 minus 1:00, that is 8:30 or
        // 510 minutes, before the start.
        assertNext(start.getTimeInMillis() - 510 * MINUTE, 20);

        startWith(alarmAt(ring, true, "A"));      // day mode in the same minute as the alarm
        gm.makePhoneWakeUp = true;
        gm.wakeUpTime = atStart;
        // Same minute as the start, so the time is unchanged and only the reason code tells this
        // case apart.
        assertNext(start.getTimeInMillis(), 31);

        startWith(alarmAt(ring, true, "A"));      // bedtime alert: 3 cycles of 90 min + 10 min before the ring
        gm.makePhoneNotify = true;
        gm.sleepCycles = 3;
        gm.fallAsleepDuration = 10;
        // 3 × 90 + 10 = 280 minutes before the 10:00 ring, which is 5:20 from now and earlier than
        // the 9:30 start.
        assertNext(ring.getTimeInMillis() - 280 * MINUTE, 2);

        startWith(alarmAt(ring, true, "A"));      // sleep time together with the alarm start
        gm.makePhoneSleep = true;
        gm.sleepTime = atStart;
        assertNext(start.getTimeInMillis(), 21);

        // Works on the manager from the last case. Disabling its only alarm and turning off the
        // sleep time leaves nothing to schedule.
        gm.alarms.get(0).enabled = false;         // nothing left: the system alarm is cancelled
        gm.makePhoneSleep = false;
        gm.setNextAlarm();
        idle();
        // A null here shows the earlier system alarm was cancelled, not just left in place.
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
