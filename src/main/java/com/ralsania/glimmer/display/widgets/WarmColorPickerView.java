/*
 * Lets the user pick a color by dragging a selector image across a palette bitmap. The constructor
 * with attributes adds the palette and selector views and a one-time layout listener. After the
 * first layout, that listener centers the selector, reads the color there and only then installs
 * the touch listener. Each press or drag runs handleTouch, which samples the bitmap under the
 * touch and tells the ColorListener; the color and the last accepted point persist in fields
 * between touches.
 */
package com.ralsania.glimmer.display.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsania.glimmer.R;

public class WarmColorPickerView extends FrameLayout{

	private ImageView selectorView;
	private ImageView paletteView;
	private Drawable paletteDrawable;
	private int color;
	private Point selectedPoint;
	protected ColorListener colorListener;
	
	public WarmColorPickerView(Context context) {
		super(context);
	}
	
	@SuppressLint("NewApi")
	public WarmColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		registerLayoutListener();
		initViews();
	}
	
	/**
	 * Maps view coordinates back into bitmap pixels through the inverse of the image matrix,
	 * undoing the palette's scaling and centering. Points outside the drawable's intrinsic size,
	 * or a drawable that is not a BitmapDrawable, give 0.
	 */
	private int pixelAt(float x, float y){
		if(paletteDrawable == null) return 0;
		Matrix inverse = new Matrix();
		paletteView.getImageMatrix().invert(inverse);
		float[] touchPoint = new float[] { x, y };
		inverse.mapPoints(touchPoint);
		if((paletteView.getDrawable() != null) && (paletteView.getDrawable() instanceof BitmapDrawable)){
			if(touchPoint[0] > 0 && touchPoint[1] > 0 && touchPoint[0] < paletteView.getDrawable().getIntrinsicWidth() && touchPoint[1] < paletteView.getDrawable().getIntrinsicHeight()){
				invalidate(); 
				return ((BitmapDrawable)paletteView.getDrawable()).getBitmap().getPixel((int)touchPoint[0], (int)touchPoint[1]);
			}
		}
		return 0;
	}
	
	@SuppressLint("NewApi")
	private void registerLayoutListener(){
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					// Removed on the first layout so the centering runs once; the older removal
					// method is used below Jelly Bean.
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}else{
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}					
				//set to center of view
				centerSelector();
			}
		});
	}
	
	private void notifyColor(int color){
		if(colorListener != null){
			colorListener.onColorChanged(color);
		}
	}
	
	private boolean handleTouch(MotionEvent event){
		Point pt = new Point((int)event.getX(),(int)event.getY());
		// Margin kept clear at each side, multiplied before the integer division: a 570 px wide
		// palette gives 37, a 1140 px one gives 74. x is clamped into [unitWidth, width -
		// unitWidth], and y is fixed at the palette's vertical middle.
		int unitWidth=37*paletteView.getWidth()/570;
		
		  
		
		if(pt.x < unitWidth){
			pt.x = unitWidth;
		}
		if(pt.x > paletteView.getWidth() - unitWidth){
			pt.x = (paletteView.getWidth()) - unitWidth;
		}
		pt.y = paletteView.getHeight() / 2; 
		color = pixelAt(pt.x, pt.y);
		
		// A 0 sample, from outside the bitmap or a pixel whose ARGB is 0, is not accepted: the
		// selector goes back to the last accepted point and the color is sampled again there.
		if(getColor()!=0)
		{
			selectorView.setX(pt.x - selectorView.getMeasuredWidth() / 2);
			selectedPoint = new Point(pt.x, pt.y);
			notifyColor(getColor());
		}
		else
		{
			selectorView.setX(selectedPoint.x - selectorView.getMeasuredWidth() / 2);
			color = pixelAt(selectedPoint.x, selectedPoint.y);
			notifyColor(color);
			return true;
		}
		
		
		return true;
	}
	
	private void centerSelector(){
		selectedPoint = new Point(getMeasuredWidth() /2, getMeasuredHeight() / 2);
		// A synthetic ACTION_UP at the view's center makes the first sample and sets the initial
		// color before any real touch.
		handleTouch(MotionEvent.obtain(System.currentTimeMillis(), 
                                       System.currentTimeMillis()+100, 
                                       MotionEvent.ACTION_UP, 
                                       getMeasuredWidth() / 2, 
                                       getMeasuredHeight() / 2, 
                                       0));
		setupTouchListener();
	}
	
	private void initViews(){
		paletteView = new ImageView(getContext());
		paletteView.setImageResource(R.drawable.color_picker_warm);
		paletteDrawable = paletteView.getDrawable();
		addView(paletteView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		selectorView = new ImageView(getContext());
		selectorView.setImageResource(R.drawable.wheelwarm);
		LayoutParams sv = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sv.gravity = Gravity.CENTER;
		addView(selectorView, sv);
	}
	
	private void setupTouchListener(){
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Down and move update the color and consume the event; any other action unpresses
				// the selector and returns false.
				if((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE)){
					selectorView.setPressed(true);
					return handleTouch(event);
				}else{
					selectorView.setPressed(false);
				}
				return false;
			}
		});
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	
	public int getColor()
	{
		return color;
	}
	
	public String getColorHtml(){
		// Keeps the low 24 bits as six uppercase hex digits, dropping alpha: 0xFFFF8800 gives
		// "FF8800".
		return String.format("%06X", 0xFFFFFF & color);
	}
	
	public int[] getColorRGB()
	{
		int[] rgbColor=new int[3];

		// Formatting and parsing back yields color & 0xFFFFFF, which is then split into bytes;
		// 0xFFFF8800 gives {255, 136, 0}.
		int hexColor = (int)Long.parseLong(String.format("%06X", 0xFFFFFF & color), 16);

		int r = (hexColor >> 16) & 0xFF;
		int g = (hexColor >> 8) & 0xFF;
		int b = (hexColor >> 0) & 0xFF;

		rgbColor[0]=r;
		rgbColor[1]=g;
		rgbColor[2]=b;
		
		return rgbColor;
	}
	
	public void setColorListener(ColorListener listener){
		this.colorListener = listener;
	}
	
	public void setPaletteDrawable(Drawable paletteDrawable){
		this.removeView(paletteView);
		paletteView = new ImageView(getContext());
		this.paletteDrawable = paletteDrawable;
		paletteView.setImageDrawable(this.paletteDrawable);
		this.addView(paletteView);
		this.removeView(selectorView);
		// Removing and re-adding the selector places it after the new palette, so it is drawn on
		// top; it is then centered using its current size.
		this.addView(selectorView);
		selectorView.setX((this.getMeasuredWidth() / 2) - (selectorView.getWidth() / 2));
		selectorView.setY((this.getMeasuredHeight() / 2) - (selectorView.getHeight() / 2));
	}
	
	public void setSelectorDrawable(Drawable selectorDrawable){
		selectorView.setImageDrawable(selectorDrawable);
	}
	

	
	public static interface ColorListener {
		public void onColorChanged(int color);
	}
}
