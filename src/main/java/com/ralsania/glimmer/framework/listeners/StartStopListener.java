package com.ralsania.glimmer.framework.listeners;

/**
 * Paired notifications for when something starts and when it stops.
 */
public interface StartStopListener {
	public void onStart();
	public void onStop();
}
