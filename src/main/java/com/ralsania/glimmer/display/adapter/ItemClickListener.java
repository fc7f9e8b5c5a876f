/*
 * Receives a row's adapter position and the clicked view's id.
 */
package com.ralsania.glimmer.display.adapter;

public interface ItemClickListener {

	public void onItemClick(int position, int viewId);
}
