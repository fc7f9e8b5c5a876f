/*
 * Builds a button with an icon, a title and a subtitle from an inflated layout. The constructor
 * reads the icon, both texts and both colors into fields; onFinishInflate finds the three child
 * views and applies them, setting a color only when its id is not 0. The click listener is held
 * privately and called from key and touch dispatch instead of View's click handling.
 */
package com.ralsania.glimmer.display.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsania.glimmer.R;

public class TwoLinesButton extends LinearLayout{
	private ImageView iconView;
	private TextView titleView, subTitleView;
	
	private String title, subTitle;
	private int iconResId, titleColor, subTitleColor;
	private OnClickListener clickListener;
	
	public TwoLinesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.widget_two_lines_button, this);
		// The color attributes hold resource ids, and 0 keeps the layout's color.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoLinesButton);
		try {
			iconResId = a.getResourceId(R.styleable.TwoLinesButton_gl_icon, 0);
			title = a.getString(R.styleable.TwoLinesButton_gl_title);
			subTitle = a.getString(R.styleable.TwoLinesButton_gl_subTitle);
			titleColor = a.getResourceId(R.styleable.TwoLinesButton_gl_titleColor, 0);
			subTitleColor = a.getResourceId(R.styleable.TwoLinesButton_gl_subTitleColor, 0);
		} finally {
			a.recycle();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of Enter or D-pad center counts as a click, and super still receives
        // the event afterwards.
        if (event.getAction() == KeyEvent.ACTION_UP &&
                 (event.getKeyCode() == KeyEvent.KEYCODE_ENTER  ||
                  event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
        	if(clickListener != null){
        		clickListener.onClick(TwoLinesButton.this);
        	}
        }
        return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every ACTION_UP reaching the view calls the listener, then dispatch continues normally.
		if(event.getAction() == MotionEvent.ACTION_UP){
			if(clickListener != null){
				clickListener.onClick(TwoLinesButton.this);
			}
		}
		return super.dispatchTouchEvent(event);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = (ImageView) findViewById(R.id.icon);
		titleView = (TextView) findViewById(R.id.title);
		subTitleView = (TextView) findViewById(R.id.subTitle);
		
		iconView.setImageResource(iconResId);
		titleView.setText(title);
		subTitleView.setText(subTitle);
		
		if(titleColor != 0){
			titleView.setTextColor(getResources().getColor(titleColor));
		}
		if(subTitleColor != 0){
			subTitleView.setTextColor(getResources().getColor(subTitleColor));
		}
	}
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Stored instead of passed to super, so only the two dispatch methods above call it.
		clickListener = l;
	}
}
