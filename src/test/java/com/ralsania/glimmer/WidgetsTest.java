/*
 * Tests the two home-screen widgets through Robolectric's ShadowAppWidgetManager, which creates
 * each widget from its layout and provider class and returns its views. The tests read the
 * widgets' texts and the sleep button's drawable, and click their buttons. After each click the
 * main looper is idled, and only then are night mode, started activities or toasts checked. Night
 * mode is switched both directly on GlimmerManager and with the sleep button. A sticky battery
 * broadcast sets whether the phone counts as plugged.
 */
package com.ralsania.glimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.data.time.AlarmSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The next-alarm widget and the sleep widget, drawn and tapped as on a home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Context app;
    private GlimmerManager gm;
    /**
     * Creates widgets and hands back their current views for a widget id.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        gm = TestSupport.freshApp();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work started by a click ends before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int imageOf(View widget) {
        // Both widget layouts have R.id.sleep_bt. This returns the drawable resource the button
        // was drawn from.
        return shadowOf(((ImageView) widget.findViewById(R.id.sleep_bt)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Plugged in or not, as the system's sticky battery broadcast tells. */
    private void battery(boolean plugged) {
        // Sent as sticky so the battery state can still be read after the broadcast. The level is
        // 80 of 100, and plugged is AC or 0 for unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    @Test
    public void nextAlarmWidgetShowsAlarmOnTwoLinesAndSleepState() {
        gm.addAlarm(new AlarmSetting("7,0,true,true,true,true,true,true,true,true,true,wake"));
        int id = widgets.createWidget(glimmerWidget.class, R.layout.widget_layout);
        View widget = widgets.getViewFor(id);
        // The trailing space is part of the expected first line.
        assertEquals("Next alarm ", text(widget, R.id.message));
        // The alarm's time must appear on the second line as 7:00.
        assertTrue(text(widget, R.id.message2), text(widget, R.id.message2).contains("7:00"));
        assertEquals(R.drawable.sleep_button_day, imageOf(widget));

        // Night mode is switched without any tap, and the widget must still show the night image.
        gm.enableNightMode();
        assertEquals(R.drawable.sleep_button_night, imageOf(widgets.getViewFor(id)));
    }

    @Test
    public void sleepWidgetShowsSleepStateAndItsButtonToggles() {
        int id = widgets.createWidget(glimmerWidgetSleep.class, R.layout.widget_sleep_layout);
        View widget = widgets.getViewFor(id);
        assertEquals(R.drawable.sleep_button_day, imageOf(widget));

        widget.findViewById(R.id.sleep_bt).performClick();
        idle();
        // The sleep widget's button stores night mode under the sleepmode preference.
        assertTrue(PreferenceManager.getInstance().getBoolean("sleepmode", false));
        assertEquals(R.drawable.sleep_button_night, imageOf(widgets.getViewFor(id)));
    }

    @Test
    public void sleepButtonTogglesNightModeBothWays() {
        int id = widgets.createWidget(glimmerWidget.class, R.layout.widget_layout);
        widgets.getViewFor(id).findViewById(R.id.sleep_bt).performClick();
        idle();
        assertTrue(gm.isNightModeOn());
        assertEquals(R.drawable.sleep_button_night, imageOf(widgets.getViewFor(id)));

        widgets.getViewFor(id).findViewById(R.id.sleep_bt).performClick();
        idle();
        // A second tap must turn night mode off again and bring back the day image.
        assertEquals(false, gm.isNightModeOn());
        assertEquals(R.drawable.sleep_button_day, imageOf(widgets.getViewFor(id)));
    }

    @Test
    public void clockButtonOpensNightClockAndWarnsWhenUnplugged() {
        int id = widgets.createWidget(glimmerWidget.class, R.layout.widget_layout);
        // Plugged in, the clock button opens alarmNatureActivity, sets clockAlarmType to 1 and
        // shows no toast.
        battery(true);
        widgets.getViewFor(id).findViewById(R.id.clock_bt).performClick();
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.ralsania.glimmer.display.activity.alarmNatureActivity", started.getComponent().getClassName());
        assertEquals(1, gm.clockAlarmType);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Unplugged, the same tap must show the only_plugged_phone toast.
        battery(false);
        widgets.getViewFor(id).findViewById(R.id.clock_bt).performClick();
        idle();
        assertEquals(app.getString(R.string.only_plugged_phone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageTapOpensMainScreen() {
        int id = widgets.createWidget(glimmerWidget.class, R.layout.widget_layout);
        // Tapping the second message line must open the main screen with this message extra.
        widgets.getViewFor(id).findViewById(R.id.message2).performClick();
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(glimmerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("glimmer.START_SERVICE", started.getStringExtra("message"));
    }
}
