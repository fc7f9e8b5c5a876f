/*
 * Declares onComplete, a no-argument callback for signalling finished work.
 */
package com.ralsania.glimmer.framework.listeners;

public interface CompletionCallback {
	public void onComplete();
}
