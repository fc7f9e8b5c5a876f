/*
 * Sets a TextView's typeface from a style resource id given in XML, picking one of five fonts held
 * by GlimmerManager.
 */
package com.ralsania.glimmer.display.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.GlimmerManager;

public class StyledTexView extends TextView {

	int fontStyle;
	String className= this.getClass().getName();
	Context context;
	public StyledTexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.StyledTexView);
		try{
			// Read as a resource id, while the check box and toggle button read the same attribute
			// as a font name string.
			fontStyle = a.getResourceId(R.styleable.StyledTexView_gl_font, 0);
		}finally{
			a.recycle();
		}
		applyTypeface();
	}
	private void applyTypeface(){
		// 0 means the attribute was absent. An id matching none of the five styles also returns
		// without touching the typeface, as does any RuntimeException thrown during the lookup.
		if(fontStyle == 0)return;
		try{
			Typeface typeface = null;
			switch(fontStyle){
			case R.style.typefaceRegular:
				typeface = GlimmerManager.getInstance().regularFont;
				break;
			case R.style.typefaceItalic:
				typeface = GlimmerManager.getInstance().italicFont;
				break;
			case R.style.typefaceThin:
				typeface = GlimmerManager.getInstance().thinFont;
				break;
			case R.style.typefaceLight:
				typeface = GlimmerManager.getInstance().lightFont;
				break;
			case R.style.typefaceBold:
				typeface = GlimmerManager.getInstance().boldFont;
				break;
			default:
				return;
			}
			setTypeface(typeface);
		}catch(RuntimeException e){
			
		}
	}
	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}
}
