package com.ralsania.glimmer.framework.listeners;

import android.view.View;

/**
 * Told by AnimationController when a tracked animator ends or is cancelled: the animated view
 * and the animator type it was added with.
 */
public interface ViewClickListener {
    public void onItemClick(View view, int animatorType);
}
