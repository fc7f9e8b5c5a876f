/*
 * Resets the app between Robolectric tests: it clears each listed class's static field whose type
 * is that class itself, by reflection, and then runs GlimmerManager.init on the test application.
 * It returns the GlimmerManager that this init made. Each test's setUp calls it first, so no state
 * carries over from a previous test.
 */
package com.ralsania.glimmer;

import com.ralsania.glimmer.framework.core.BulbManager;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.MediaPlayerManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.core.ScreenManager;
import com.ralsania.glimmer.framework.device.BrightnessManager;
import com.ralsania.glimmer.framework.device.FlashManager;
import com.ralsania.glimmer.framework.device.SoundManager;
import com.ralsania.glimmer.framework.tools.CrashReporter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.RuntimeEnvironment;

/** Robolectric keeps static fields between tests: each test starts the app's singletons afresh. */
public final class TestSupport {
    private static final Class<?>[] SINGLETONS = {GlimmerManager.class, LogManager.class, PreferenceManager.class,
            BulbManager.class, PageManager.class, ScreenManager.class, MediaPlayerManager.class,
            BrightnessManager.class, FlashManager.class, SoundManager.class, CrashReporter.class};

    private TestSupport() {
    }

    /** Clears every singleton and runs GlimmerManager.init on this test's application, as the app's start does. */
    public static GlimmerManager freshApp() {
        try {
            for (Class<?> c : SINGLETONS) {
                for (Field f : c.getDeclaredFields()) {
                    // Only a field whose declared type is exactly the class is cleared. Other
                    // statics of the class, such as constants or caches, keep their values, and so
                    // does a field typed as a supertype.
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        // Singleton holders are usually private, so access checks are turned off
                        // before writing.
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // A failed reset would leave a test running on old state, so the test stops here
            // instead.
            throw new AssertionError(e);
        }
        // This must come after the clearing, so that getInstance returns the instance this call
        // makes.
        GlimmerManager.init(RuntimeEnvironment.getApplication());
        return GlimmerManager.getInstance();
    }
}
