package com.ralsania.glimmer.framework.listeners;

import android.view.View;

/**
 * Reports which view was clicked and the position it belongs to.
 */
public interface ViewClickListener {
    public void onItemClick(View view, int position);
}
