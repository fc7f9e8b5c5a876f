/*
 * Smaller widget provider with only the sleep-mode button, whose icon follows the "sleepmode"
 * preference when GlimmerManager exists. Its onReceive toggles night mode for the SLEEP_MODE
 * action, or starts the main activity when the manager has no instance. onUpdate redraws every
 * widget id it is given.
 */
package com.ralsania.glimmer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;

public class glimmerWidgetSleep extends AppWidgetProvider {
	
	public static void updateSleepWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		    
		boolean sleepMode = false;
		
		GlimmerManager appState = GlimmerManager.getInstance();
		
		if (appState != null) {
			sleepMode = PreferenceManager.getInstance().getBoolean("sleepmode", false);
		}
		
		// Construct the RemoteViews object

		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_sleep_layout);
			
		views.setImageViewResource(R.id.sleep_bt, sleepMode?R.drawable.sleep_button_night:R.drawable.sleep_button_day);
		
		// The tap intent names glimmerWidget as its component, so the button's broadcast goes to
		// that provider's onReceive rather than this one.
		Intent sleepIntent = new Intent(context, glimmerWidget.class);
	    sleepIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		sleepIntent.setAction("glimmer.SLEEP_MODE");
		// This intent has the same action, component and request code 0 as glimmerWidget's sleep
		// intent, so the system treats the two as one PendingIntent.
		PendingIntent sleepPendingIntent = PendingIntent.getBroadcast(context, 0, sleepIntent, 0);
		views.setOnClickPendingIntent(R.id.sleep_bt, sleepPendingIntent);
		
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}
	
	private void launchActivity(Context context,String action) {
		Intent myIntent = new Intent(context, glimmerActivity.class);
		// NEW_TASK is required to start an activity from a receiver context.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (action != null) {
			Bundle bundle = new Bundle();
			bundle.putString("message",action);
			myIntent.putExtras(bundle);
		}
		context.startActivity(myIntent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		super.onReceive(context, intent);
		
		Log.i("WIDGET","onReceive "+intent.getAction());
		
		if ("glimmer.SLEEP_MODE".equals(intent.getAction())) {
		
			GlimmerManager appState = GlimmerManager.getInstance();
			
			if (appState==null)
			{
				launchActivity(context,"glimmer.SLEEP_MODE");
			} else {
				appState.toggleNightMode();
			}

		}
		
	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
    	// The activity is launched when no manager exists; the widgets are still updated and show
    	// the day icon.
    	if (GlimmerManager.getInstance()==null)
    	{
    		launchActivity(context,"glimmer.START_SERVICE");
    	}
        final int numWidgets = appWidgetIds.length;
        Log.i("widget","update begin");
        for (int i = 0; i < numWidgets; i++){
        	updateSleepWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }
    
}
