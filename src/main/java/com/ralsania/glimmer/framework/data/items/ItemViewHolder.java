package com.ralsania.glimmer.framework.data.items;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches one row's views together with its position, last touch x and offset.
 */
public class ItemViewHolder {
	public FrameLayout container;
	public ImageView thumbView;
	public ImageView iconView;
	public TextView titleView;
	public TextView valueView;
	public TextView subtitleView;
	public int position = 0;
	public float touchX = 0;
	public int offset=0;
}
