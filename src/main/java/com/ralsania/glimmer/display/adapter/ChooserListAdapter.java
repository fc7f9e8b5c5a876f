/*
 * Adapts a list of PathHolder entries into folder rows. Each row shows a folder icon, the folder
 * name, and a background chosen by the entry's step. Rows are reused through an ItemViewHolder
 * kept in the view tag. The adapter also listens for touches on each row and stores the last touch
 * x position in that holder.
 */
package com.ralsania.glimmer.display.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.data.items.ItemViewHolder;
import com.ralsania.glimmer.framework.ringtones.PathHolder;

import java.util.ArrayList;

public class ChooserListAdapter extends ArrayAdapter<PathHolder> implements View.OnTouchListener {
	
	private ArrayList<PathHolder> items;
	private LayoutInflater inflater;
	private GlimmerManager appInfo = GlimmerManager.getInstance();
	
	public ChooserListAdapter(Context context,LayoutInflater inflater, int textViewResourceId, ArrayList<PathHolder> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.inflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ItemViewHolder viewHolder;
		PathHolder item = null;

		if (v == null) {
			// A new row is inflated only when there is no view to reuse. Its holder and touch
			// listener are attached once and then reused.
			v = inflater.inflate(R.layout.rowchooserlist, null);
		
			viewHolder = new ItemViewHolder();
			viewHolder.titleView = (TextView) v.findViewById(R.id.title1);
			viewHolder.thumbView = (ImageView) v.findViewById(R.id.iconFolder);
			viewHolder.container = (FrameLayout)v.findViewById(R.id.background_item_iv);
			
			v.setOnTouchListener(this);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ItemViewHolder) v.getTag();
		}

		// The position is updated on every bind, because a reused row may now show a different
		// entry.
		viewHolder.position = position;
		
		// When the position is past the end of the list, item stays null and the row keeps
		// whatever it showed before.
		if (items != null && items.size() > position) {
			item = items.get(position);
		}
		
		if (item != null) {
			viewHolder.thumbView.setImageResource(R.drawable.folder);
			viewHolder.thumbView.setVisibility(View.VISIBLE);
			viewHolder.titleView.setText(item.folder);
			
			// Steps 2, 3 and 4 each get their own background, and every other step falls back to
			// item1. For example, step 3 gives background_browse_item3.
			int bg = item.step == 2 ? R.drawable.background_browse_item2 : R.drawable.background_browse_item1;
			bg = item.step == 3 ? R.drawable.background_browse_item3 : bg;
			bg = item.step == 4 ? R.drawable.background_browse_item4 : bg;
			viewHolder.container.setBackgroundResource(bg);
		}

		return v;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		((ItemViewHolder) v.getTag()).touchX = event.getX();
		// Returning false lets the touch carry on to the row's normal click handling after the x
		// position is recorded.
		return false;
	}
}
