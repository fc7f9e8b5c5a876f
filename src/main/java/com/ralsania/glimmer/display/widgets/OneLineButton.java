/*
 * Builds a single-row button from an inflated icon and title layout. The constructor reads
 * attributes into fields, and onFinishInflate looks up the child views and applies those fields to
 * them, so setText works only after that call has set titleView. Clicks go through a privately
 * held listener that the key and touch dispatch methods call themselves.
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

public class OneLineButton extends LinearLayout{
	private ImageView iconView;
	private TextView titleView;
	
	private String title;
	private int iconResId, titleColor;
	private OnClickListener clickListener;
	
	public OneLineButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.widget_one_line_button, this);
		// Reads the TwoLinesButton attribute set. Only the icon, title and title color are used
		// here.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoLinesButton);
		try {
			iconResId = a.getResourceId(R.styleable.TwoLinesButton_gl_icon, 0);
			title = a.getString(R.styleable.TwoLinesButton_gl_title);
			titleColor = a.getResourceId(R.styleable.TwoLinesButton_gl_titleColor, 0);
		} finally {
			a.recycle();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Fires on key release of Enter or D-pad center, and the event still goes on to super so
        // children see it too.
        if (event.getAction() == KeyEvent.ACTION_UP &&
                 (event.getKeyCode() == KeyEvent.KEYCODE_ENTER  ||
                  event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
        	if(clickListener != null){
        		clickListener.onClick(OneLineButton.this);
        	}
        }
        return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any ACTION_UP that reaches this view calls the listener before normal dispatch
		// continues.
		if(event.getAction() == MotionEvent.ACTION_UP){
			if(clickListener != null){
				clickListener.onClick(OneLineButton.this);
			}
		}
		return super.dispatchTouchEvent(event);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconView = (ImageView) findViewById(R.id.icon);
		titleView = (TextView) findViewById(R.id.title);
		
		iconView.setImageResource(iconResId);
		titleView.setText(title);
		
		// 0 means no color attribute was given, so the layout's text color stays.
		if(titleColor != 0){
			titleView.setTextColor(getResources().getColor(titleColor));
		}
	}
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Not passed to super, so View's own click handling never calls it; only the two dispatch
		// methods above do.
		clickListener = l;
	}
	public void setText(int id){
		title = getResources().getString(id);
		titleView.setText(title);
	}
}
