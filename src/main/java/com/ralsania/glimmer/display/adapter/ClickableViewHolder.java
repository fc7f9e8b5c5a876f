/*
 * RecyclerView holder that forwards clicks to an ItemClickListener with its position field and the
 * clicked view's id; the binder must set position, and clicks before setListener are dropped.
 */
package com.ralsania.glimmer.display.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private ItemClickListener listener ;
	public int position = 0;

	public ClickableViewHolder(View view)
	{
         super(view);
	}
	
	
	public void setListener(ItemClickListener listener)
	{
		this.listener = listener;
	}


	@Override
	public void onClick(View view) {

		if (listener != null){
			listener.onItemClick(position,view.getId());
		}

	}

}
