/*
 * Maps the screen-off, screen-on and user-present broadcasts to the matching GlimmerManager
 * callback, logging each one first. A broadcast without an action returns before the manager is
 * fetched, and other actions are ignored.
 */
package com.ralsania.glimmer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;

public class screenReciever extends BroadcastReceiver {

	private static String tag="screenReceiver";

	public screenReciever() {

	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		GlimmerManager glimmerManager = null;

		if (intent.getAction()==null)
			return;

		glimmerManager = GlimmerManager.getInstance();

		// The checks are separate ifs, but one action string can match at most one of them.
		if ( intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
			LogManager.getInstance().logEntry(tag, "SCREEN IS OFF");
			glimmerManager.onScreenOff();
		}
		if ( intent.getAction().equals("android.intent.action.SCREEN_ON")) {
			LogManager.getInstance().logEntry(tag, "SCREEN IS ON BUT MAY BE LOCKED");
			glimmerManager.onScreenOn();
		}
		if ( intent.getAction().equals("android.intent.action.USER_PRESENT")) {
			LogManager.getInstance().logEntry(tag, "SCREEN IS UNLOCKED");
			glimmerManager.onScreenUnlocked();
		}
	}

}
