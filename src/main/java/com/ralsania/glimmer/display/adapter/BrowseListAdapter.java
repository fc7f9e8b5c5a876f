/*
 * ArrayAdapter that fills rowbrowselist rows from PathHolder entries, showing the folder, file
 * name, song count, a checkbox icon and a background chosen by step. Row views are recycled
 * through an ItemViewHolder kept in the view tag. The adapter's own touch listener writes each
 * touch's x coordinate into that holder.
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
import com.ralsania.glimmer.framework.ringtones.PathHolder;
import com.ralsania.glimmer.framework.data.items.ItemViewHolder;

import java.util.ArrayList;

public class BrowseListAdapter extends ArrayAdapter<PathHolder> implements
		View.OnTouchListener {
	
	private Context context;
	
	private GlimmerManager appState = GlimmerManager.getInstance();
		
	private LayoutInflater inflater;
	
	public BrowseListAdapter(Context context,LayoutInflater inflater, int textViewResourceId,
			ArrayList<PathHolder> items) {
		super(context, textViewResourceId, items);
		
		this.items = items;
		this.context = context;
		this.inflater = inflater;
	}

	/**
	 * The same list passed to super; getView reads its entries through this reference.
	 */
	private ArrayList<PathHolder> items;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		View v = convertView;
		
		ItemViewHolder holder;
		// View lookups run only when a row is first inflated; recycled views reuse the tagged
		// holder.
		if (v == null) {


			v = inflater.inflate(R.layout.rowbrowselist, null);
			
			holder = new ItemViewHolder();
			
			holder.titleView = (TextView) v.findViewById(R.id.title1);
			holder.subtitleView = (TextView) v.findViewById(R.id.title2);
			holder.valueView = (TextView) v.findViewById(R.id.nb_songs);
			holder.thumbView = (ImageView) v.findViewById(R.id.iconFolder);
			holder.iconView = (ImageView) v.findViewById(R.id.checkbox);
			holder.container = (FrameLayout) v.findViewById(R.id.background_item_iv);
			
			v.setOnTouchListener(this);
			v.setTag(holder);
		} else {
			holder = (ItemViewHolder) v.getTag();
		}
		
		// Reset on every bind because a recycled view may have shown another position.
		holder.position = position;

		PathHolder item = null;
		if (items!=null) {
			
			// A position past the end of the list leaves item null, so the recycled view keeps its
			// old content.
			if (items.size()>position)
				item = items.get(position);
		}
		
		
		if (item != null) {
			

			String value = "";
			holder.thumbView.setImageResource(R.drawable.folder);
			// thumbVisibility is passed straight to setVisibility, so it must hold a View visibility
			// constant.
			holder.thumbView.setVisibility(item.thumbVisibility);
			holder.iconView.setVisibility(View.VISIBLE);
			
			// Counts of 0 or less give empty text; 1 gives "1 song" and 5 gives "5 songs" before
			// upper-casing.
			if (item.songCount == 1) 
				value= item.songCount+" "+context.getString(R.string.song);
			else if (item.songCount > 1) value = item.songCount+" "+context.getString(R.string.songs);
			
			// index 0 shows the unchecked box; any other value shows it checked.
			holder.iconView.setImageResource(item.index==0?R.drawable.checkbox_off:R.drawable.checkbox_on);
			
			

			holder.titleView.setText(item.folder);
			
			holder.subtitleView.setText(item.fileName);
			holder.valueView.setText(value.toUpperCase());
			
			int backgroundResId = R.drawable.background_browse_item1;
			
			
			// Steps 2 to 4 each pick their own background; any other step keeps the first.
			if (item.step==2) backgroundResId = R.drawable.background_browse_item2;
			if (item.step==3) backgroundResId = R.drawable.background_browse_item3;
			if (item.step==4) backgroundResId = R.drawable.background_browse_item4;
			
			holder.container.setBackgroundResource(backgroundResId);
			
		}

		return v;
	}


	@Override
    public boolean onTouch(View v, MotionEvent event) {

	    ((ItemViewHolder) v.getTag()).touchX = event.getX();

	    // Returning false leaves the event unconsumed, so normal click handling still runs after
	    // touchX is recorded.
	    return false;
    }
	
	
};
