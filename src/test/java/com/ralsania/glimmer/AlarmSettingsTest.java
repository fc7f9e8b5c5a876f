/*
 * Robolectric tests that drive the Alarm settings tab of the main activity through its views and
 * check the effect on GlimmerManager fields, stored preferences, posted notifications and
 * permission requests. Each test starts from the manager that TestSupport.freshApp returns, opens
 * the tab with openTab, and acts through tap and pick, which both idle the main looper so that
 * posted work has run before any assertion. A restart is simulated by destroying the activity,
 * calling freshApp again and reopening the tab, so the later assertions check what survives that
 * reload.
 */
package com.ralsania.glimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.display.activity.paymentNewActivity;
import com.ralsania.glimmer.display.widgets.StyledSwitch;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The Alarm settings tab (tab 3 of the main screen). */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {
    /**
     * Replaced by setUp and by the restart steps with what TestSupport.freshApp returns, so
     * assertions always read the current instance rather than one from before a restart.
     */
    private GlimmerManager gm;

    @Before
    public void setUp() {
        gm = TestSupport.freshApp();
    }

    static void idle() {
        // Runs every task queued on the main looper. Clicks and page changes post work there, and
        // without this step the assertions would see the state from before that work ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen, moved to the Alarm settings tab as a user swipes there. */
    static ActivityController<glimmerActivity> openTab() {
        ActivityController<glimmerActivity> main = Robolectric.buildActivity(glimmerActivity.class).setup();
        // Index 2 is the third page of the pager. Idling afterwards lets the page change settle
        // before the tab's views are looked up.
        main.get().pager.setCurrentItem(2);
        idle();
        return main;
    }

    /** Clicks the tab's control; a StyledSwitch is clicked on its inner switch. */
    static void tap(glimmerActivity main, int id) {
        View v = main.findViewById(id);
        // A StyledSwitch wraps a switch, so the click is sent to its R.id.switch_bt child rather
        // than to the wrapper.
        if (v instanceof StyledSwitch) v = v.findViewById(R.id.switch_bt);
        // If id is not in the activity's current layout, findViewById returns null and this
        // throws, so a wrong id fails at once.
        v.performClick();
        idle();
    }

    static String text(Activity screen, int id) {
        // Casts to TextView, so id must name a TextView or a subclass. The text is returned as
        // shown, without trimming.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void changesShowOnTheTabAndSurviveARestart() {
        gm.isPaid = true;   // the wake-up length is a paid control
        ActivityController<glimmerActivity> main = openTab();
        // The default of the bulbs switch is read before it is toggled, so the check after the
        // restart expects its inverse, whatever that default is.
        boolean bulbs = gm.useBulbs;

        tap(main.get(), R.id.soft_wake_up_duration);
        pick(ShadowDialog.getLatestDialog(), 4);   // 2,3,5,7,10 minutes
        tap(main.get(), R.id.use_bulbs);
        tap(main.get(), R.id.soft_wake_up_orientation_landscape);
        assertEquals("10", text(main.get(), R.id.soft_wake_up_duration));
        // Tears the first screen down completely, so the second openTab builds a new screen on top
        // of the reloaded manager.
        main.pause().stop().destroy();

        // Replacing gm matters here: the assertions on softWakeUpDuration and
        // forceLandscapeWhenWakeUp must read the instance created after the restart.
        gm = TestSupport.freshApp();
        main = openTab();
        assertEquals(10, gm.softWakeUpDuration);
        assertEquals("10", text(main.get(), R.id.soft_wake_up_duration));
        assertEquals(!bulbs, ((StyledSwitch) main.get().findViewById(R.id.use_bulbs)).isChecked());
        assertTrue(((CheckBox) main.get().findViewById(R.id.soft_wake_up_orientation_landscape)).isChecked());
        assertTrue(gm.forceLandscapeWhenWakeUp);
    }

    @Test
    public void paidControlsOpenTheUpsellForAnUnpaidUserAndLeaveTheSetting() {
        // isPaid is left as freshApp set it. The loop therefore expects each of the four paid
        // controls to open the upsell instead of a picker.
        glimmerActivity main = openTab().get();
        String duration = text(main, R.id.soft_wake_up_duration);
        for (int id : new int[]{R.id.soft_wake_up_duration, R.id.soft_wake_up_max_brightness,
                R.id.soft_wake_up_music_volume, R.id.alarm_music_volume}) {
            tap(main, id);
            // getNextStartedActivity consumes one started intent per call, so each tap in the loop
            // must start its own paymentNewActivity for the next iteration to pass.
            assertEquals(paymentNewActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertNull("no picker", ShadowDialog.getLatestDialog());
        }
        assertEquals(duration, text(main, R.id.soft_wake_up_duration));
        TestSupport.freshApp();
        // Compares the shown text with the stored number turned into a string, so a label of "10"
        // matches an int of 10.
        assertEquals(duration, "" + GlimmerManager.getInstance().softWakeUpDuration);
    }

    @Test
    public void hidingTheStatusNotificationRemovesItAndUnhidingBringsItBack() {
        // Sets up an alarm at 8:00 with every boolean field true. The test expects exactly one
        // notification once the screen is open.
        gm.addAlarm(new AlarmSetting("8,0,true,true,true,true,true,true,true,true"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        glimmerActivity main = openTab().get();
        assertEquals(1, shadowOf(nm).size());
        // Two taps switch the hide option on and back off. The notification count must go 1, then
        // 0, then 1.
        tap(main, R.id.hide_notification);
        assertEquals(0, shadowOf(nm).size());
        tap(main, R.id.hide_notification);
        assertEquals(1, shadowOf(nm).size());
        // With a default of true, a missing key would fail this check, so it proves that false was
        // actually stored.
        assertFalse(PreferenceManager.getInstance().getBoolean("hideNotification", true));
    }

    /** Turning the camera flash on asks for the camera; a refusal puts the box back. */
    @Test
    public void cameraFlashNeedsTheCameraPermission() {
        ActivityController<glimmerActivity> main = openTab();
        CheckBox off = main.get().findViewById(R.id.soft_wake_up_deactivate_camera_flash);
        // The box starts checked, so this tap asks to turn the flash on.
        assertTrue(off.isChecked());
        tap(main.get(), R.id.soft_wake_up_deactivate_camera_flash);
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Delivers the answer by calling the activity's callback directly, with the request code
        // and permissions it asked for. A denial must leave both the box and gm.deactivateFlash
        // unchanged.
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(off.isChecked());
        assertTrue(gm.deactivateFlash);

        // With the permission granted beforehand, the second tap is expected to clear the box and
        // store false.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(main.get(), R.id.soft_wake_up_deactivate_camera_flash);
        assertFalse(off.isChecked());
        assertFalse(PreferenceManager.getInstance().getBoolean("deactivateFlash", true));
    }

    /** Picks a value of the dialog's wheel as a finger scrolling it would, then taps OK. */
    static void pick(Dialog dialog, int row) {
        NumberPicker wheel = dialog.findViewById(R.id.number_picker);
        // Each step scrolls a third of the wheel's height, in the direction chosen by comparing
        // the current value with row. The 30-step cap ends the loop if the wheel stops moving, and
        // OK is then pressed on whatever value the wheel shows.
        for (int i = 0; i < 30 && wheel.getValue() != row; i++) {
            wheel.scrollBy(0, (wheel.getValue() > row ? 1 : -1) * wheel.getHeight() / 3);
        }
        dialog.findViewById(R.id.ok).performClick();
        idle();
    }
}
