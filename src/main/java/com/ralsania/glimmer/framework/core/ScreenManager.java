/*
 * Measures the display and locks the activity's orientation according to its screen size class,
 * keeping the results in public fields of one lazily created shared instance. Those fields hold
 * zero or undefined until applyOrientation has run at least once.
 */
package com.ralsania.glimmer.framework.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;

public class ScreenManager {
    private static ScreenManager instance;
    private static String tag = "ScreenManager";

    public int screenWidth = 0;
    public int screenHeight = 0;

    public float density = 0;

    public int orientation = Configuration.ORIENTATION_UNDEFINED; // default value
    public int screenSize = 0;  // 1: small or normal, 2: large, 3: xlarge

    public static ScreenManager getInstance() {
        if (instance == null)
            instance = new ScreenManager();

        return instance;
    }

    public void applyOrientation(Activity activity, boolean autoReverse) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // scaledDensity includes the user's font scale, not only the display density.
        density = dm.scaledDensity;

        // Any orientation other than landscape, including undefined, is recorded as portrait.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        else
            orientation = Configuration.ORIENTATION_PORTRAIT;

        // Masks the size bits out of screenLayout; small, normal and undefined all end up in class
        // 1.
        int screen = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screen == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            screenSize = 2;
        } else if (screen == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            screenSize = 3;
        } else {
            screenSize = 1;
        }

        try {
            if (screenSize == 1) {
                // With autoReverse, a small or normal screen at 90 or 180 degrees is locked to
                // reverse portrait; otherwise it gets plain portrait.
                if (autoReverse && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        return;
                    }
                }
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // Large screens, class 2, get no orientation request at all.
                if (screenSize == 3) {
                    if (autoReverse && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

                        // An extra-large screen at 180 or 270 degrees locks to reverse landscape,
                        // and at 0 or 90 to plain landscape.
                        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            return;
                        }
                    }
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        } catch (Exception e) {


        }
    }
}
