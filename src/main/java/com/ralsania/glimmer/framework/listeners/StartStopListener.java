package com.ralsania.glimmer.framework.listeners;

/**
 * Paired notifications for when the bound services start and when they stop.
 */
public interface StartStopListener {
	public void onServicesBound();
	public void onServicesUnbound();
}
