/*
 * Pairs a text label with a Switch from an inflated layout and reports clicks on either as a click
 * on the whole widget. Label resources are read in the constructor and applied in onFinishInflate,
 * which also makes this object the click handler of both children. isChecked returns false and
 * setChecked does nothing until the switch has been found.
 */
package com.ralsania.glimmer.display.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ralsania.glimmer.R;

public class StyledSwitch extends LinearLayout implements View.OnClickListener{
	private OnClickListener clickListener;
	private Switch switchButton;
	private TextView label;
	
	private Context context;
	private int labelTextRes = 0, labelStyleRes = 0;
	public StyledSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflate(context, R.layout.widget_switch, this);
		// Both attributes hold resource ids. 0 leaves the layout's value.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledSwitch);
		try {
			labelTextRes = a.getResourceId(R.styleable.StyledSwitch_gl_labelText, 0);
			labelStyleRes = a.getResourceId(R.styleable.StyledSwitch_gl_labelStyle, 0);
		} finally {
			a.recycle();
		}
	}
	public boolean isChecked(){
		if(switchButton != null){
			return switchButton.isChecked();
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.label:
			// A label click toggles the switch itself; when a listener is set, the case falls
			// through to the switch case so the listener is also called once.
			switchButton.setChecked(!switchButton.isChecked());
			if(clickListener == null) break;
		case R.id.switch_bt:
			if(clickListener != null)
				clickListener.onClick(StyledSwitch.this);
		default:
		}
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		label = (TextView) findViewById(R.id.label);
		switchButton = (Switch) findViewById(R.id.switch_bt);
		if(labelTextRes != 0){
			label.setText(labelTextRes);
		}
		if(labelStyleRes != 0){
			label.setTextAppearance(context, labelStyleRes);
		}
		label.setOnClickListener(this);
		switchButton.setOnClickListener(this);
	}
	public void setChecked(boolean checked){
		if(switchButton != null)
			switchButton.setChecked(checked);
	}
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Kept here rather than given to View, so onClick above is the only caller.
		clickListener = l;
		
	}
}
