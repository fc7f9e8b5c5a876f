package com.ralsania.glimmer.display.fragments;

import android.view.KeyEvent;

/*
 * Callbacks of a screen of the display.
 */
abstract public interface ScreenListener {

	/**
	 * Callback when fragment is shown.
	 */
	void onShow();

	/**
	 * Callback when a key is pressed.
	 * @param keyCode key's code
	 * @param keyEvent
	 * @return true if a fragment is fully handling the event.
	 */
	boolean onKeyPressed(int keyCode, KeyEvent keyEvent);

	/**
	 * Callback when a fragment is hidden.
	 */
	void onHide();

	/**
	 * Callback when values have changed.
	 */
	public void onValuesChanged(int hour, int minute, int viewId);
}
