package com.ralsania.glimmer.display.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.GlimmerManager;

public class StyledCheckBox extends AppCompatCheckBox{

	String fontName;
	String className= this.getClass().getName();
	Context context;
	/**
	 * The StyledTexView attribute set holds the font name. When it is absent the name
	 * stays null and the inherited typeface is kept.
	 */
	public StyledCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.StyledTexView);
		try{
			fontName = a.getString(R.styleable.StyledTexView_gl_font);
		}finally{
			a.recycle();
		}
		applyFont();
	}
	private void applyFont(){
		if(fontName!=null)
			setTypeface(GlimmerManager.getInstance().getFont(fontName));
	}
	@Override
	public void setTypeface(Typeface tf) {

		super.setTypeface(tf);
	}
}
