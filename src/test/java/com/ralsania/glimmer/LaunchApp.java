/*
 * Launches the app's launcher activity under Robolectric and prints its view hierarchy as an
 * indented text tree. launch finds the activity class named in the package's launch intent, builds
 * and sets it up, then drains the main looper. It then passes the window's decor view to dump,
 * which walks the tree depth first into one shared StringBuilder that is printed once at the end.
 */
package com.ralsania.glimmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * "Starts the app": resolves the launcher activity from the manifest, launches it under
 * Robolectric and prints its view tree. Not picked up by the normal suite (name does not
 * end in Test). Run with:  mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage gives null when no activity is declared as launcher, so the
        // test fails with a readable message rather than a NullPointerException below.
        if (intent == null) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        String name = intent.getComponent().getClassName();
        // Class.forName returns Class<?>, so the cast to an Activity subclass is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling runs messages posted during setup, so the dump shows their effects.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder out = new StringBuilder("Launched " + name + "\n");
        dump(activity.getWindow().getDecorView(), 0, activity.getResources(), out);
        System.out.print(out);
    }

    /**
     * Writes one line for v, indented two spaces per level, then recurses into each child at depth
     * + 1; a grandchild of the decor view gets four spaces.
     */
    private static void dump(View v, int depth, Resources res, StringBuilder out) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" @id/").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        out.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() != View.VISIBLE) {
            out.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1, res, out);
            }
        }
    }
}
