// Stand-in for Google Analytics (play-services-analytics), whose implementation is not served:
// hands out trackers and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read: nothing is sent. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
