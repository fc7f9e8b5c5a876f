/*
 * Picks a colour by touch: each down or move event maps the touch point onto the wheel bitmap and
 * reads that pixel. When the pixel is not fully transparent, the selector moves to the touch point
 * and the colour goes to the listener. The wheel fills the view and the selector sits centred on
 * top of it, so the selector's translation is its distance from the view's centre.
 */
package com.ralsania.glimmer.display.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsania.glimmer.R;

/**
 * A colour wheel with a selector over it. The colour is taken from the wheel's pixel under the
 * finger; touches outside the wheel (transparent pixels) are ignored.
 */
public class ColorPickerView extends FrameLayout {

	private final ImageView wheelView;
	private final ImageView selectorView;
	private ColorListener colorListener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wheelView = new ImageView(context);
		wheelView.setImageResource(R.drawable.color_picker_wheel);
		addView(wheelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		selectorView = new ImageView(context);
		selectorView.setImageResource(R.drawable.wheelwarm);
		addView(selectorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Returning true for ACTION_DOWN keeps the later MOVE events of the same gesture coming to
		// this listener; other actions are left unconsumed.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
					pick(event.getX(), event.getY());
					return true;
				}
				return false;
			}
		});
	}

	private void pick(float x, float y) {
		// View coordinates go through the inverted image matrix to the wheel bitmap's pixels.
		float[] point = new float[] { x, y };
		Matrix inverse = new Matrix();
		// The image matrix maps bitmap pixels to view coordinates as the ImageView scales the
		// wheel, so its inverse turns a touch point into a bitmap pixel.
		wheelView.getImageMatrix().invert(inverse);
		inverse.mapPoints(point);
		Bitmap wheel = ((BitmapDrawable) wheelView.getDrawable()).getBitmap();
		// Points that fall off the bitmap, for example in the view's margins around a scaled
		// wheel, are ignored.
		if (point[0] < 0 || point[1] < 0 || point[0] >= wheel.getWidth() || point[1] >= wheel.getHeight()) return;
		int color = wheel.getPixel((int) point[0], (int) point[1]);
		if (Color.alpha(color) == 0) return;
		// The selector is centred by Gravity, so its translation is measured from the centre: in a
		// 400-pixel-wide view, a touch at x = 300 moves it 100 pixels right.
		selectorView.setTranslationX(x - getWidth() / 2f);
		selectorView.setTranslationY(y - getHeight() / 2f);
		// The listener may be null; colours are then picked and the selector moves, but nothing is
		// reported.
		if (colorListener != null) {
			colorListener.onColorChanged(color);
		}
	}

	public void setColorListener(ColorListener listener) {
		this.colorListener = listener;
	}

	public interface ColorListener {
		void onColorChanged(int color);
	}
}
