/*
 * Groups three no-argument callbacks: onShow, onHide and onDismiss.
 */
package com.ralsania.glimmer.framework.listeners;

public interface VisibilityListener {
	public void onShow();
	public void onHide();
	public void onDismiss();
}
