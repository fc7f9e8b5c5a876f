/*
 * Tests of the main screen, glimmerActivity, and of the GlimmerManager settings it loads and
 * shows. setUp takes a manager from TestSupport.freshApp, and the screen tests change it and read
 * the result back through the views. The tests that reload settings call freshApp a second time
 * and compare the new manager's fields with what was written. Tab switches and refreshes are
 * posted to the main looper, so each screen test drains it, by idle or by settle, before reading
 * views. pressBack, settle and showHomeAgain are the shared steps.
 */
package com.ralsania.glimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.fragments.AlarmFragment;
import com.ralsania.glimmer.display.fragments.HomeFragment;
import com.ralsania.glimmer.display.fragments.SetupAlarmFragment;
import com.ralsania.glimmer.display.fragments.SetupNightModeFragment;
import com.ralsania.glimmer.display.fragments.SetupOtherFragment;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private GlimmerManager manager;

    @Before
    public void setUp() {
        // Every test gets this manager; the tests below add alarms, switch modes and write
        // preferences through it.
        manager = TestSupport.freshApp();
    }

    @Test
    public void launcherOpensTheFiveTabsAndBackReturnsHome() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built with the launcher's own intent, as the home screen would start it.
        ActivityController<glimmerActivity> controller = Robolectric.buildActivity(glimmerActivity.class, launch).setup();
        glimmerActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("No alarm set", ((TextView) activity.findViewById(R.id.day_alarm)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        // The tab strip's first child holds one view per tab, so its child count is the number of
        // tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(5, tabs.getChildCount());
        Class<?>[] pages = {HomeFragment.class, AlarmFragment.class, SetupAlarmFragment.class,
                SetupNightModeFragment.class, SetupOtherFragment.class};
        for (int i = 0; i < pages.length; i++) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // "android:switcher:" + pager id + ":" + position is the tag the support
            // FragmentPagerAdapter gives each page fragment, so this finds tab i's fragment; with
            // i = 2 it must be a SetupAlarmFragment.
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            assertTrue(pages[i].isInstance(shown));
            assertNotNull(shown.getView());
        }

        // After the loop the pager is on page 4; the first Back returns to Home without finishing,
        // and only a second Back, from Home, finishes the activity.
        pressBack(activity);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenShownWithoutThePagerIsFoundAgainUnderItsTag() {
        glimmerActivity activity = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        PageManager pages = PageManager.getInstanceOrNull();
        // The fragment is shown by id without the pager; executePendingTransactions commits it so
        // findFragment can see it under the same id.
        assertTrue(pages.gotoFragment(activity, null, 1101));
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(pages.findFragment(activity.getSupportFragmentManager(), null, 1101) instanceof AlarmFragment);
    }

    /**
     * Back is sent as a down and then an up key event, and the looper is drained so a page change
     * posted by the key lands before the caller asserts.
     */
    private static void pressBack(glimmerActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main screen's 400 ms start-up checks and the Home tab's 200 ms refresh run. */
    private static void settle() {
        // 700 ms is past both delays, even added together (600 ms), and advancing the shadow clock
        // makes the delayed messages run.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
    }

    private static void showHomeAgain(glimmerActivity activity) {
        // Leaving Home for page 1 and coming back makes the Home tab show again and refresh from
        // the manager's current alarms.
        activity.pager.setCurrentItem(1);
        activity.pager.setCurrentItem(0);
        settle();
    }

    @Test
    public void homeTabFollowsItsSwitchesWithoutAnAlarmAndDropsADeletedOne() {
        // Notification policy access is granted before night mode is switched on in this test.
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        glimmerActivity activity = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        settle();
        NightModeTest.flip(activity, R.id.night_mode);
        NightModeTest.flip(activity, R.id.alert_sleep);
        settle();
        assertEquals(activity.getString(R.string.night_mode_status_on), NightModeTest.text(activity, R.id.night_mode_status));
        assertEquals(activity.getString(R.string.alert_sleep_detail_on_impossible), NightModeTest.text(activity, R.id.alert_sleep_detail));

        // With one alarm stored, Home must show the manager's nextAlarmDay; after alarm 0 is
        // deleted, no alarm is left and Home falls back to the no-alarm text and the clock
        // placeholder.
        manager.addAlarm(new AlarmSetting("7,30,true,true,true,true,true,true,true,true,true,Work"));
        showHomeAgain(activity);
        assertEquals(manager.nextAlarmDay, NightModeTest.text(activity, R.id.day_alarm));
        manager.deleteAlarm(0);
        showHomeAgain(activity);
        assertEquals(activity.getString(R.string.no_alarm), NightModeTest.text(activity, R.id.day_alarm));
        assertEquals(activity.getString(R.string.clock_placeholder), NightModeTest.text(activity, R.id.hour_alarm));
    }

    @Test
    public void widgetsSleepMessageShowsOnTheHomeSwitch() {
        // Opened with the "message" extra set to the sleep-mode value, the screen must turn night
        // mode on in the manager and show the Home switch checked with its "on" status.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), glimmerActivity.class).putExtra("message", "glimmer.SLEEP_MODE");
        glimmerActivity activity = Robolectric.buildActivity(glimmerActivity.class, open).setup().get();
        settle();
        assertTrue(manager.isNightModeOn());
        assertTrue(NightModeTest.checked(activity, R.id.night_mode));
        assertEquals(activity.getString(R.string.night_mode_status_on), NightModeTest.text(activity, R.id.night_mode_status));
    }

    @Test
    public void aMainScreenOpenedAgainStartsOnHomeAsTheCurrentPage() {
        // The first screen is left on page 3 and destroyed; on the second one, the night-mode
        // settings button on its Home tab must still move the pager to page 3.
        ActivityController<glimmerActivity> first = Robolectric.buildActivity(glimmerActivity.class).setup();
        settle();
        first.get().pager.setCurrentItem(3);
        settle();
        first.pause().stop().destroy();

        glimmerActivity again = Robolectric.buildActivity(glimmerActivity.class).setup().get();
        settle();
        again.findViewById(R.id.night_mode_settings).performClick();
        settle();
        assertEquals(3, again.pager.getCurrentItem());
    }

    @Test
    public void settingsAreLoadedUnderTheKeysTheirScreensWrite() {
        // Values are written straight under the preference keys, and a new manager from freshApp
        // must load each one into the matching field.
        PreferenceManager prefs = PreferenceManager.getInstance();
        prefs.putInt("durationFallAsleep", 45);
        prefs.putInt("nbrSleepCycles", 4);
        prefs.putString("timeToSleep", "23,15,true,true,true,true,true,true,true,true,true,");
        prefs.putBoolean("lowBrigtnessWhenSleep", false);
        prefs.putBoolean("forceLandscapeOrientationWhenSoftWakeUp", true);
        prefs.putString("shop_link_home", "https://shop.example/home");
        prefs.putInt("softWakeUpDuration", 12);

        GlimmerManager reloaded = TestSupport.freshApp();
        assertEquals(45, reloaded.fallAsleepDuration);
        assertEquals(4, reloaded.sleepCycles);
        assertEquals("23,15,true,true,true,true,true,true,true,true,true,", reloaded.sleepTime);
        assertFalse(reloaded.lowBrightnessWhenSleep);
        assertTrue(reloaded.forceLandscapeWhenWakeUp);
        assertEquals("https://shop.example/home", reloaded.shopLinkHome);
        assertEquals(12, reloaded.softWakeUpDuration);
    }

    @Test
    public void alarmListIsSavedAndReadBack() {
        // Two alarms with different flags and labels; after a reload both must come back in the
        // same order with equal toString, and getAlarm past the last index gives null.
        manager.addAlarm(new AlarmSetting("7,30,true,true,true,true,true,false,false,true,true,Work"));
        manager.addAlarm(new AlarmSetting("9,5,false,false,false,false,true,true,false,false,false,Weekend"));

        GlimmerManager reloaded = TestSupport.freshApp();
        assertEquals(2, reloaded.alarms.size());
        assertEquals(manager.alarms.get(0).toString(), reloaded.alarms.get(0).toString());
        assertEquals(manager.alarms.get(1).toString(), reloaded.alarms.get(1).toString());
        assertEquals("Weekend", reloaded.getAlarm(1).label);
        assertEquals(null, reloaded.getAlarm(2));
    }

    @Test
    public void amPmFollowsTheDevicesTwelveHourSetting() {
        // loadTimeFormat is called again after each change to the TIME_12_24 setting, so
        // use12HourFormat is re-read: "24" gives false, "12" gives true.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        manager.loadTimeFormat();
        assertFalse(manager.use12HourFormat);
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        manager.loadTimeFormat();
        assertTrue(manager.use12HourFormat);
    }
}
