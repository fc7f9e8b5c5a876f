/*
 * Holds the views of one alarm row, each found by id in the row's layout. The hour, am/pm, label,
 * delete button and enable switch all register this holder as their click listener. The weekday
 * views get no listener. setBottomMarginVisible opens or collapses a spacer below the row.
 */
package com.ralsania.glimmer.framework.data.time;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.display.adapter.ClickableViewHolder;
import com.ralsania.glimmer.framework.core.ScreenManager;

public class AlarmViewHolder extends ClickableViewHolder {

    	public FrameLayout bottomMargin;
        public TextView hour; 
        public TextView hourAmPm;
        public TextView label;  

        /**
         * Weekday views are only looked up here and are not made clickable.
         */
        public TextView mon; public TextView tue; public TextView wed; public TextView thu; public TextView fri; public TextView sat; public TextView sun;

        public ImageView deleteButton;

        public Switch enableSwitch;

        
        public AlarmViewHolder(View theView) {
            super(theView);

            bottomMargin = (FrameLayout) theView.findViewById(R.id.bottom_margin);
            
            hour=(TextView) theView.findViewById(R.id.hour);
            hour.setOnClickListener(this);

            hourAmPm=(TextView) theView.findViewById(R.id.hour_ampm);
            hourAmPm.setOnClickListener(this);
            
            label=(TextView) theView.findViewById(R.id.label);
            label.setOnClickListener(this);

            mon=(TextView) theView.findViewById(R.id.mon);
            tue=(TextView) theView.findViewById(R.id.tue);
            wed=(TextView) theView.findViewById(R.id.wed);
            thu=(TextView) theView.findViewById(R.id.thu);
            fri=(TextView) theView.findViewById(R.id.fri);
            sat=(TextView) theView.findViewById(R.id.sat);
            sun=(TextView) theView.findViewById(R.id.sun);

            deleteButton = (ImageView)theView.findViewById(R.id.delete);

            deleteButton.setOnClickListener(this);
            
            // The switch has the layout id checkbox and a click listener, not a checked-change
            // listener, so calling setChecked from code does not reach this holder.
            enableSwitch = (Switch) theView.findViewById(R.id.checkbox);           
            enableSwitch.setOnClickListener(this);            
        }
        
        /**
         * Sets the spacer height to 150 times ScreenManager's density when visible, or 0
         * otherwise. The product is truncated, so density 2.625 gives 393 px. The existing
         * LayoutParams object is edited and set back so the view lays itself out again.
         */
        public void setBottomMarginVisible(boolean isVisible) {
	    	ViewGroup.LayoutParams params = bottomMargin.getLayoutParams();
	        params.height = isVisible ? (int)(150*ScreenManager.getInstance().density) : 0;
	        bottomMargin.setLayoutParams(params);
	    }
}
