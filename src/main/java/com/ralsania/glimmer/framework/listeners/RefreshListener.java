/*
 * Declares onRefresh, a single no-argument callback for implementers to handle.
 */
package com.ralsania.glimmer.framework.listeners;

public interface RefreshListener {
	public void onRefresh();
}
