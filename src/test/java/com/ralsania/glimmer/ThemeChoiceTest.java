package com.ralsania.glimmer;

import static com.ralsania.glimmer.AlarmSettingsTest.idle;
import static com.ralsania.glimmer.AlarmSettingsTest.openTab;
import static com.ralsania.glimmer.AlarmSettingsTest.tap;
import static com.ralsania.glimmer.AlarmSettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.ralsania.glimmer.display.activity.alarmClassicActivity;
import com.ralsania.glimmer.display.activity.chooseThemeActivity;
import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing the alarm theme from the Alarm settings tab. */
@RunWith(RobolectricTestRunner.class)
public class ThemeChoiceTest {
    private GlimmerManager gm;

    @Before
    public void setUp() {
        // Fresh singletons keep one test's clockAlarmType or theme state from reaching the next.
        gm = TestSupport.freshApp();
    }

    /** Opens the chooser from the tab's theme image, as the main screen goes to the background. */
    private static chooseThemeActivity openChooser(ActivityController<glimmerActivity> main) {
        tap(main.get(), R.id.theme_image);
        // Robolectric only records the start request, so the chooser is built below from that
        // intent.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused as it would be behind the chooser, so the later main.resume()
        // is a real pause and resume.
        main.pause();
        return Robolectric.buildActivity(chooseThemeActivity.class, open).setup().get();
    }

    @Test
    public void chooserPagesThroughTheThemesTriesOneAndSelectsAFreeOne() {
        ActivityController<glimmerActivity> main = openTab();
        chooseThemeActivity chooser = openChooser(main);
        ViewPager pager = chooser.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        // Pages are visited from 5 down to 1, so the pager ends on page 1. On each page the button
        // must read select for a free theme and obtain for a paid one.
        for (int i = 5; i >= 1; i--) {
            pager.setCurrentItem(i);
            idle();
            assertEquals(gm.alarmThemes.get(i).title, text(chooser, R.id.theme_title));
            assertEquals(chooser.getString(gm.alarmThemes.get(i).free
                    ? R.string.alarm_theme_select : R.string.alarm_theme_obtain), text(chooser, R.id.alarm_theme_select));
        }
        // Page 1, where the loop stopped, must be Classic.
        assertEquals("Classic", text(chooser, R.id.theme_title));

        chooser.findViewById(R.id.alarm_theme_try).performClick();
        // The preview is checked through the application's shadow, where this start is recorded,
        // not through the chooser's shadow.
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(alarmClassicActivity.class.getName(), preview.getComponent().getClassName());
        // Trying the theme sets clockAlarmType to 3.
        assertEquals(3, gm.clockAlarmType);

        chooser.findViewById(R.id.alarm_theme_select).performClick();
        assertTrue(chooser.isFinishing());
        // Classic is free, so selecting it finishes the chooser and stores its activity name.
        assertEquals("alarmClassicActivity", PreferenceManager.getInstance().getString("alarmTheme", null));
        // After main resumes and its queued work runs, the tab's image must show Classic's
        // preview.
        main.resume();
        idle();
        ImageView image = main.get().findViewById(R.id.theme_image);
        assertEquals(R.drawable.theme_preview_classic, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void chooserOpensOnTheStoredThemeWithItsTitleAndButton() {
        // The stored activity name must make the chooser open on that theme's page, index 2.
        PreferenceManager.getInstance().putString("alarmTheme", gm.alarmThemes.get(2).activityName);   // Forest, paid
        chooseThemeActivity chooser = openChooser(openTab());
        assertEquals(2, ((ViewPager) chooser.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(gm.alarmThemes.get(2).title, text(chooser, R.id.theme_title));
        assertEquals(chooser.getString(R.string.alarm_theme_obtain), text(chooser, R.id.alarm_theme_select));
    }

    @Test
    public void aPaidThemeAsksAnUnpaidUserToBuyAndIsNotStored() {
        chooseThemeActivity chooser = openChooser(openTab());
        ViewPager pager = chooser.findViewById(R.id.pager);
        pager.setCurrentItem(2);   // Forest
        idle();
        chooser.findViewById(R.id.alarm_theme_select).performClick();
        idle();
        // After the failed purchase the chooser stays open, nothing is stored, and the purchase
        // error dialog is shown.
        assertFalse(chooser.isFinishing());
        assertNull(PreferenceManager.getInstance().getString("alarmTheme", null));
        // the billing stand-in answers unpaid
        assertEquals(chooser.getString(R.string.inapp_purchasing_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
