/*
 * Robolectric tests that drive the alarm flow from a scheduled wake-up to the screen it opens, and
 * then through that screen's countdown, buttons and exit. setUp records every sound source the
 * shadow MediaPlayer is asked to load, starts the app through AlarmsTest and sets a chosen alarm
 * sound. The helpers chain in order: an alarm is added, fire() sends the pending wake-up held by
 * the shadow AlarmManager and returns the activity it started, open() builds that activity, and
 * runTo() idles the main looper until the screen's step count reaches a target. screenController
 * keeps the last opened screen, so tests can pause or destroy it to trigger what happens when the
 * screen is left.
 */
package com.ralsania.glimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.ralsania.glimmer.display.activity.chooseThemeActivity;
import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.framework.alarm.AlarmActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.MediaPlayerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.device.BrightnessManager;
import com.ralsania.glimmer.framework.device.FlashManager;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The alarm rings, its screen, snooze / clock / stop, the night clock, theme previews. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {
    /**
     * One minute in milliseconds, used to turn minute counts into trigger-time offsets and looper
     * time.
     */
    private static final long MINUTE = 60000L;

    private Context app;
    private GlimmerManager gm;
    /**
     * Every data source the shadow player was asked to load, in order; playing() reads only the
     * last entry.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Set by open() and reused by each test to pause, stop or destroy the screen, which runs its
     * leave-screen behaviour.
     */
    private ActivityController<? extends Activity> screenController;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every sound plays (looping a 1 s clip).
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // The arguments are the clip length in ms and a prepare delay of zero, so prepare
            // completes without waiting on the looper.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Each choreographer frame costs 16 ms of looper time, so animation callbacks run as
        // advance() moves the clock.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        gm = AlarmsTest.startApp();
        // A chosen alarm sound, shorter than launchSound's "/internal/" (asset files cannot be
        // closed under Robolectric on Java 17 without --add-opens java.base/java.io).
        gm.mp3ToPlayAfter = "Rain:/rain.mp3";
    }

    private static void advance(long ms) {
        // Advances the paused main looper's clock by ms, running every task that falls due within
        // that window.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets the alarm screen run until it reaches `step` (30 at start, 0 rings); at most an hour. */
    private static void runTo(AlarmActivity screen, int step) {
        // 14400 slices of 250 ms are 3 600 000 ms, one hour; the loop stops as soon as the count
        // is at or below step, and the assert then requires it to have landed exactly on step.
        for (int i = 0; i < 14400 && screen.remainingDuration > step; i++) {
            advance(250);
        }
        assertEquals(step, screen.remainingDuration);
    }

    /** An alarm every day at `minutes` from now (seconds cleared). */
    private static AlarmSetting alarmIn(int minutes, boolean repeating, String label) {
        return AlarmsTest.alarmAt(AlarmsTest.fromNow(0, minutes), repeating, label);
    }

    /** The system fires the wake-up it holds; returns what the app started, if anything. */
    private Intent fire() throws Exception {
        // The earliest pending alarm in the shadow AlarmManager stands in for the system; sending
        // its PendingIntent and idling lets the app's receiver run.
        AlarmsTest.alarms().peekNextScheduledAlarm().operation.send();
        AlarmsTest.idle();
        // Returns null when the receiver opened no screen, which the receiver test relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the screen asked for and lets it build its scene (after 1.5 s). */
    private AlarmActivity open(Intent started) throws Exception {
        // The class is loaded from the intent's component, so whichever theme activity the app
        // chose is built with that intent; setup() runs it through create, start and resume.
        screenController = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        advance(1500);
        return (AlarmActivity) screenController.get();
    }

    /** `alarm`, due in a minute, fires and its screen (default theme) runs to the ring. */
    private AlarmActivity ringing(AlarmSetting alarm) throws Exception {
        gm.addAlarm(alarm);
        AlarmsTest.idle();
        AlarmActivity screen = open(fire());
        runTo(screen, -2);                              // the alarm sound starts at step -1
        return screen;
    }

    private boolean playing(String source) {
        // A sound that started earlier but was since replaced by another source does not count as
        // playing.
        return MediaPlayerManager.getInstance().isPlaying()
                && played.get(played.size() - 1).equals(DataSource.toDataSource(source));
    }

    private static void touch(View v, int action, float x) {
        // The event is at (x, 10) with zero down and event times.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void dueAlarmOpensTheChosenThemeWhichRunsToTheAlarmWithSound() throws Exception {
        PreferenceManager.getInstance().putString("alarmTheme", "alarmForestActivity");
        gm.mp3ToPlayBefore = "Birds:/music/birds.mp3";
        Calendar ring = AlarmsTest.fromNow(0, 2);
        gm.addAlarm(AlarmsTest.alarmAt(ring, false, "Wake"));   // its soft wake-up starts now
        AlarmsTest.idle();

        Intent started = fire();
        assertEquals(app.getPackageName() + ".display.activity.alarmForestActivity",
                started.getComponent().getClassName());
        // The next ring, a day later, is scheduled at once.
        assertEquals(ring.getTimeInMillis() + (24 * 60 - gm.softWakeUpDuration) * MINUTE,
                AlarmsTest.alarms().peekNextScheduledAlarm().triggerAtTime, 2000);
        AlarmActivity screen = open(started);
        // The type is 2 for a real alarm here, while the clock screen shows 1 and a theme preview
        // shows 3.
        assertEquals(2, gm.clockAlarmType);
        assertEquals(View.VISIBLE, screen.mainContainer.getVisibility());
        assertEquals("Wake", screen.clockLabel.getText().toString());
        // The 30 steps are spread over the minutes left; the chosen sounds come in at 15 and -1.
        float left = (ring.getTimeInMillis() - System.currentTimeMillis()) / (float) MINUTE;
        // About 2 minutes are left, so durationFactor is near 2 / 30 ≈ 0.067 minutes per step; the
        // tolerance is a whole minute.
        assertEquals(left, 30 * screen.durationFactor, 1f);
        // Stopping at 14 means step 15 has passed, which is where the first chosen sound starts.
        runTo(screen, 14);
        assertTrue(playing("/music/birds.mp3"));
        runTo(screen, -2);
        assertTrue(playing("/rain.mp3"));
        // A ringing alarm sets the window to full brightness.
        assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void snoozePutsTheRungAlarmOffByTenMinutes() throws Exception {
        AlarmActivity screen = ringing(alarmIn(1, true, "Wake"));
        assertTrue(MediaPlayerManager.getInstance().isPlaying());

        View slider = screen.findViewById(R.id.slider_layout);   // slide the panel up, tap snooze
        touch(slider, MotionEvent.ACTION_DOWN, 10);
        // The move goes far past the panel, so the drag covers its full length before snooze is
        // tapped.
        touch(slider, MotionEvent.ACTION_MOVE, 100000);
        touch(screen.findViewById(R.id.snooze_layout), MotionEvent.ACTION_UP, 10);

        assertEquals("Wake + 10mins", screen.clockLabel.getText().toString());
        assertFalse(MediaPlayerManager.getInstance().isPlaying());
        // The steps left now last 10 minutes (a step is durationFactor minutes).
        assertEquals(10f, screen.remainingDuration * screen.durationFactor, 0.01f);
        runTo(screen, -2);
        assertTrue(MediaPlayerManager.getInstance().isPlaying());
    }

    @Test
    public void clockModeStopsTheAlarmAndLeavingEndsTheNightMode() throws Exception {
        // Night mode is switched on before the ring, so the test can check that clock mode keeps
        // it on.
        gm.makePhoneWakeUpOnAlarm = true;
        gm.enableNightMode();
        AlarmActivity screen = ringing(alarmIn(1, true, "Wake"));

        touch(screen.findViewById(R.id.clock_layout), MotionEvent.ACTION_UP, 10);
        assertEquals(1, gm.clockAlarmType);
        assertFalse(MediaPlayerManager.getInstance().isPlaying());
        assertEquals("", screen.clockLabel.getText().toString());
        assertTrue(gm.isNightModeOn());

        // Pausing the screen stands for leaving it, which is what ends night mode.
        screenController.pause();
        assertFalse(gm.isNightModeOn());
        assertTrue(gm.alarms.get(0).enabled);          // a repeating alarm stays on
    }

    @Test
    public void brightnessDragStartsFromTheSystemLevel() {
        // A plain activity whose window sets no brightness of its own, so the reading has to come
        // from the system setting.
        Activity clock = Robolectric.buildActivity(Activity.class).setup().get();
        // The system brightness is stored on Android's 0-255 scale.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 136);
        Robolectric.buildActivity(glimmerActivity.class).setup();
        assertEquals(49, BrightnessManager.getInstance().getBrightness(clock));   // the window has no level of its own
    }

    @Test
    public void torchLightsAgainOnTheCameraItKept() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        FlashManager flash = FlashManager.getInstance();
        // The torch is switched on, off and on again, and each call must report success.
        assertTrue(flash.setFlash(true, false));
        assertTrue(flash.setFlash(false, false));
        assertTrue(flash.setFlash(true, false));
        // The private field is read by reflection to check that the kept Camera was not released
        // and is previewing again.
        Field held = FlashManager.class.getDeclaredField("cameraInstance");
        held.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) held.get(flash));
        assertFalse(camera.isReleased());
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void stopClosesTheScreenAndSwitchesTheOneShotAlarmOff() throws Exception {
        AlarmActivity screen = ringing(alarmIn(1, false, "Once"));

        touch(screen.findViewById(R.id.exit_layout), MotionEvent.ACTION_UP, 10);
        assertTrue(screen.isFinishing());
        // The rest of the lifecycle runs, so the screen's teardown stops the sound.
        screenController.pause().stop().destroy();
        assertFalse(MediaPlayerManager.getInstance().isPlaying());

        // freshApp reloads from storage, so a disabled alarm here shows the change was persisted
        // and not just held in memory.
        gm = TestSupport.freshApp();                    // stored switched off
        assertFalse(gm.alarms.get(0).enabled);
        assertNull(AlarmsTest.alarms().peekNextScheduledAlarm());
    }

    @Test
    public void eachThemeOpensInPreviewAndRunsItsSceneryToTheAlarm() throws Exception {
        // The alarm is 600 minutes away, so it never rings during the previews, and it is one-shot
        // so that a switch-off would show up.
        gm.addAlarm(alarmIn(600, false, "Once"));
        chooseThemeActivity chooser = Robolectric.buildActivity(chooseThemeActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) chooser.findViewById(R.id.pager);
        for (int i = 0; i < gm.alarmThemes.size(); i++) {
            // Pager page i is expected to match entry i of gm.alarmThemes.
            pager.setCurrentItem(i);
            chooser.findViewById(R.id.alarm_theme_try).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            String theme = gm.alarmThemes.get(i).activityName;
            // The theme name is the assert message, so a failure names the theme that broke.
            assertEquals(theme, app.getPackageName() + ".display.activity." + theme, started.getComponent().getClassName());

            AlarmActivity screen = open(started);
            assertEquals(3, gm.clockAlarmType);
            assertTrue(theme, screen.animationContainer.getChildCount() > 0);
            // In the demo the countdown reaches -1, where the alarm sound starts.
            runTo(screen, -1);                          // the demo: a step every 2 s
            assertTrue(theme, MediaPlayerManager.getInstance().isPlaying());
            // Each preview is torn down before the next page is tried.
            screenController.pause().stop().destroy();
        }
        assertTrue(gm.alarms.get(0).enabled);          // a preview switches no alarm off
    }

    /** The time as the clock screen shows it on a 12-hour device (hours past 12 less 12, 0 as 12). */
    private static String clock() {
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        // The hour is 12-hour and the minute is zero-padded: 0:05 gives "12:05 am", 12:30 gives
        // "12:30 pm", 13:07 gives "1:07 pm".
        return (h > 12 ? h - 12 : h == 0 ? 12 : h) + ":" + String.format("%02d", now.get(Calendar.MINUTE)) + (h < 12 ? " am" : " pm");
    }

    @Test
    public void nightClockOpensFromTheHomeTabAndLeavesTheAlarmsAsTheyWere() throws Exception {
        gm.addAlarm(alarmIn(600, false, "Once"));
        glimmerActivity main = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        advance(100);
        main.findViewById(R.id.open_clock).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".display.activity.alarmNatureActivity",
                started.getComponent().getClassName());

        // The time is read both before and after opening, because the minute may roll over while
        // the screen builds.
        String before = clock();
        AlarmActivity screen = open(started);
        // The screen's own separator is swapped for ":" so the text matches clock().
        String shown = screen.clockText.getText().toString().replace(screen.timeSeparator, ":")
                + screen.clockAmPm.getText().toString();
        assertEquals(1, gm.clockAlarmType);
        assertTrue(shown, shown.equals(before) || shown.equals(clock()));
        advance(MINUTE);
        // A minute of looper time leaves the count at 30, so clock mode runs no alarm countdown.
        assertEquals(30, screen.remainingDuration);    // no alarm progress
        screenController.pause();
        assertTrue(gm.alarms.get(0).enabled);          // the one-shot alarm did not ring
    }

    /** Process start with nothing stored but `alarm`. */
    private void startWith(AlarmSetting alarm) {
        // commit() clears the preference file at once, before freshApp reads it.
        app.getSharedPreferences("ralsaniaGlimmer", Context.MODE_PRIVATE).edit().clear().commit();
        gm = TestSupport.freshApp();
        // The alarm is only added in memory; each test then calls setNextAlarm itself.
        gm.alarms.add(alarm);
    }

    @Test
    public void receiverActsOnTheReasonOfTheWakeUp() throws Exception {
        startWith(alarmIn(600, true, "A"));             // night mode in a minute: 20
        gm.makePhoneSleep = true;
        gm.sleepTime = alarmIn(1, true, "").toString();
        gm.setNextAlarm();
        AlarmsTest.idle();
        // This wake-up opens no screen; it only switches night mode on.
        assertNull(fire());
        assertTrue(gm.isNightModeOn());

        startWith(alarmIn(300, true, "A"));             // bedtime alert 280 min before the ring: 2
        gm.makePhoneNotify = true;
        gm.sleepCycles = 3;
        gm.fallAsleepDuration = 10;
        gm.setNextAlarm();
        AlarmsTest.idle();
        assertNull(fire());
        boolean alerted = false;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every posted notification is checked for a title equal to the sleep-alert string.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            alerted |= app.getString(R.string.notification_sleep_title).equals(
                    n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        assertTrue(alerted);

        startWith(alarmIn(31, true, "A"));              // alarm with night mode after it: 21
        gm.makePhoneSleep = true;
        gm.sleepTime = alarmIn(1, true, "").toString();
        gm.setNextAlarm();
        AlarmsTest.idle();
        // This wake-up is the alarm itself, so a screen opens.
        open(fire());
        // The alarm carries a follow-up action, and night mode stays off while the screen is
        // showing.
        assertEquals(1, gm.actionAfterAlarm);
        assertFalse(gm.isNightModeOn());
        screenController.pause();                       // leaving the alarm screen
        // Night mode begins only once the alarm screen is left.
        assertTrue(gm.isNightModeOn());
    }
}
