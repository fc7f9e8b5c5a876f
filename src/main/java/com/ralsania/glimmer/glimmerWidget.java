/*
 * Home-screen widget provider that shows the next alarm message and a sleep-mode button, and sends
 * taps back to itself as custom broadcasts. updateWidget builds the RemoteViews from
 * GlimmerManager and the saved "sleepmode" preference, and falls back to a no-alarm message when
 * the manager is absent. onReceive handles three custom actions: toggling night mode, opening the
 * clock, or starting the main activity. When GlimmerManager has no instance, the first two are
 * handed to the activity instead. onUpdate refreshes every widget id it receives.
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
import android.widget.Toast;

import com.ralsania.glimmer.display.activity.glimmerActivity;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;

public class glimmerWidget extends AppWidgetProvider {
	
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		    
		// Stays false when no GlimmerManager exists, so the day icon is shown.
		boolean sleepMode = false;
		
		GlimmerManager glimmerManager = GlimmerManager.getInstance();
		
		if (glimmerManager != null) {
			sleepMode = PreferenceManager.getInstance().getBoolean("sleepmode", false);
		}
		
		// Construct the RemoteViews object

		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_layout);
		
		views.setImageViewResource(R.id.sleep_bt, sleepMode?R.drawable.sleep_button_night:R.drawable.sleep_button_day);
		
		if (glimmerManager != null) {
			
			String messageAlarm = glimmerManager.nextAlarmMessage;
			
			// An empty message falls through to the no-alarm text below.
			if (messageAlarm.length()!=0) {
				
				String messageInit = context.getString(R.string.next_alarm);
				
				// The position of the day placeholder in the template splits the message into two lines
				int messageTimeIndex = messageInit.indexOf("_day_");
				
				// The index comes from the template but is applied to the filled message: if _day_
				// sits at index 11 of the template, a 20-character message splits into characters
				// 0 to 10 and 11 to 19. When the index is past the message end, neither text is
				// set.
				if (messageTimeIndex >=0 && messageTimeIndex < messageAlarm.length()) {
				
					String messageLine1 = messageAlarm.substring(0,messageTimeIndex);
					String messageLine2 = messageAlarm.substring(messageTimeIndex);
				
					views.setTextViewText(R.id.message, messageLine1);
					views.setTextViewText(R.id.message2, messageLine2);
					
				}
			} else {
				views.setTextViewText(R.id.message, context.getText(R.string.next_alarm_light));
				views.setTextViewText(R.id.message2, context.getText(R.string.no_alarm));
			}
			
		} else {
			views.setTextViewText(R.id.message, context.getText(R.string.next_alarm_light));
			views.setTextViewText(R.id.message2, context.getText(R.string.no_alarm));
		}
		
		// All three PendingIntents use request code 0 and target this provider; their distinct
		// actions keep them from matching one another.
		Intent sleepIntent = new Intent(context, glimmerWidget.class);
		sleepIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		sleepIntent.setAction("glimmer.SLEEP_MODE");
		sleepIntent.setClass(context, glimmerWidget.class);
		PendingIntent sleepPendingIntent = PendingIntent.getBroadcast(context, 0, sleepIntent, 0);
		
		views.setOnClickPendingIntent(R.id.sleep_bt, sleepPendingIntent);
        
        Intent clockIntent = new Intent(context, glimmerWidget.class);
        clockIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clockIntent.setAction("glimmer.CLOCK");
        clockIntent.setClass(context, glimmerWidget.class);
        PendingIntent clockPendingIntent = PendingIntent.getBroadcast(context, 0, clockIntent, 0);
        
        views.setOnClickPendingIntent(R.id.clock_bt, clockPendingIntent);
        
		Intent prefsIntent = new Intent(context, glimmerWidget.class);
		prefsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		prefsIntent.setAction("glimmer.START_SERVICE");
		prefsIntent.setClass(context, glimmerWidget.class);
		PendingIntent settingsIntent = PendingIntent.getBroadcast(context, 0, prefsIntent, 0);
		
		// Both message lines share the same START_SERVICE intent.
		views.setOnClickPendingIntent(R.id.message, settingsIntent);
		views.setOnClickPendingIntent(R.id.message2, settingsIntent);
		
		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}
	
	private void launchActivity(Context context,String action) {
		Intent myIntent = new Intent(context, glimmerActivity.class);
		// NEW_TASK is needed because the context here belongs to a broadcast receiver, not an
		// activity; the action travels in the "message" extra.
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
		
		// Lets AppWidgetProvider dispatch standard widget broadcasts, such as updates to onUpdate,
		// before the custom actions are checked.
		super.onReceive(context, intent);
		
		Log.i("WIDGET","onReceive "+intent.getAction());
		
		if ("glimmer.SLEEP_MODE".equals(intent.getAction())) {
		
			GlimmerManager glimmerManager = GlimmerManager.getInstance();
			
			if (glimmerManager==null)
			{
				launchActivity(context,"glimmer.SLEEP_MODE");
			} else {
				glimmerManager.toggleNightMode();
			}

		}
		
		if ("glimmer.CLOCK".equals(intent.getAction())) {
		
			GlimmerManager glimmerManager = GlimmerManager.getInstance();
			
			if (glimmerManager==null)
			{
				launchActivity(context,"glimmer.CLOCK");
			} else {
				    // Battery state is refreshed before devicePlugged is read; an unplugged device
				    // only gets a toast, and the clock still opens.
				    glimmerManager.readBatteryState();
					if (!glimmerManager.devicePlugged) {
						Toast.makeText(context, context.getResources().getString(R.string.only_plugged_phone), Toast.LENGTH_SHORT).show();
					}
				
					glimmerManager.openClock(1);
				
			}

		}
	
	// This action always goes to the activity, whether or not GlimmerManager exists.
	if ("glimmer.START_SERVICE".equals(intent.getAction())) {
		
		launchActivity(context,"glimmer.START_SERVICE");

}

	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
    	// Without a GlimmerManager the activity is started, and the widgets are still drawn with
    	// the fallback text and the day icon.
    	if (GlimmerManager.getInstance()==null)
    	{
    		launchActivity(context,"glimmer.START_SERVICE");
    	}
    	
        final int numWidgets = appWidgetIds.length;
        
        Log.i("widget","update begin");
        
        for (int i = 0; i < numWidgets; i++){
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }
    
}
