/*
 * Draws a white bar 3 dp high along the bottom edge under the child at the current position.
 * setPositionOffset stores the position and a fraction toward the next child, then triggers a
 * redraw. During a swipe, onDraw blends the bar's edges between the two children so it slides
 * smoothly.
 */
package com.ralsania.glimmer.display.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class PageIndicator extends LinearLayout {
	private final int indicatorHeight;

	private final Paint paint;

	private int position;

	private float positionOffset;

	PageIndicator(Context context) {
		this(context, null);
	}

	PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so without this line the bar would never be drawn.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);

		indicatorHeight = (int) (3 * density);

		paint = new Paint();
	}

	void setPositionOffset(int position, float positionOffset) {
		this.position = position;
		this.positionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int height = getHeight();
		int childCount = getChildCount();

		if (childCount > 0) {
			View currentTab = getChildAt(position);
			int left = currentTab.getLeft();
			int right = currentTab.getRight();

			if (positionOffset > 0.f && position < (getChildCount() - 1)) {
				View nextTab = getChildAt(position + 1);
				// Linear blend between the two tabs. For example, with the current tab at 0 to
				// 100, the next at 100 to 220 and an offset of 0.25, the bar spans 25 to 130.
				left = (int) (positionOffset * nextTab.getLeft() + (1.f - positionOffset) * left);
				right = (int) (positionOffset * nextTab.getRight() + (1.f - positionOffset) * right);
			}

			paint.setColor(Color.WHITE);
			canvas.drawRect(left, height - indicatorHeight, right, height, paint);
		}
	}
}
