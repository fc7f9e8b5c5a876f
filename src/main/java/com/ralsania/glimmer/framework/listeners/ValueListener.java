/*
 * Declares onValueChanged, which passes one new integer value to implementers.
 */
package com.ralsania.glimmer.framework.listeners;

public interface ValueListener {
	public void onValueChanged(int newValue);
}
