// Stand-in for the Facebook SDK's app-event logger (see FacebookSdk): events go nowhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }

    public void logEvent(String eventName) {
    }
}
