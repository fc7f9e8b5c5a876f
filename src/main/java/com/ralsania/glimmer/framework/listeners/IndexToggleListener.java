/*
 * Receives the current fragment id and direction from PageManager.notifyListeners.
 */
package com.ralsania.glimmer.framework.listeners;

public interface IndexToggleListener {
	public void onItemToggled(int index, boolean backward);
}
