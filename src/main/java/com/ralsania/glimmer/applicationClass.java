/*
 * Application subclass whose onCreate passes the application context to GlimmerManager.init and
 * logs an entry before calling super.onCreate. It also creates a single analytics Tracker from
 * R.xml.global_tracker on first request.
 */
package com.ralsania.glimmer;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;

public class applicationClass extends Application {

	/**
	 * Synchronized, so two threads racing on the first call still share one cached Tracker.
	 */
	public synchronized Tracker getTracker() {
	    if (tracker == null) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	        tracker = analytics.newTracker(R.xml.global_tracker);
	    }
	    return tracker;
	}
	
	private Tracker tracker;
	
	@Override
	public void onCreate() {

		GlimmerManager.init(this.getApplicationContext());

		LogManager.getInstance().logEntry("glimmerApplication", "APP INIT");

		super.onCreate();

	}

}
