/*
 * Builds one equal-width icon tab per page of a ViewPager inside a PageIndicator strip, and keeps
 * the tab icons and the indicator bar in step with the pager. setViewPager must be called before
 * anything shows. A tap sets the pager's current item, and the pager's scroll and selection
 * callbacks move the indicator and redraw the icons.
 */
package com.ralsania.glimmer.display.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Tab strip of a ViewPager: one icon tab per page, its icon from the adapter's PageIconProvider.
 * A tap selects the page, and the PageIndicator bar follows the pager as it scrolls.
 */
public class SlidingTabLayout extends FrameLayout {

	public interface PageIconProvider {
		int getPageIconResId(int position, boolean selected);
	}

	private final PageIndicator tabStrip;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		tabStrip = new PageIndicator(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		tabStrip.removeAllViews();
		// Tabs are made for the page count at the time of this call; pages added to the adapter
		// later get no tab.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			ImageView tab = new ImageView(getContext());
			tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is a final copy of i, so each tab selects its own page.
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip's width.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		showSelected(pager.getCurrentItem());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// positionOffset is the fraction scrolled towards the next page, so the bar slides
				// smoothly between two tabs.
				tabStrip.setPositionOffset(position, positionOffset);
			}

			@Override
			public void onPageSelected(int position) {
				showSelected(position);
			}
		});
	}

	private void showSelected(int selected) {
		// Adapters that are not a PageIconProvider keep empty tabs, and the indicator is not
		// repositioned here.
		if (!(viewPager.getAdapter() instanceof PageIconProvider)) return;
		PageIconProvider icons = (PageIconProvider) viewPager.getAdapter();
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			((ImageView) tabStrip.getChildAt(i)).setImageResource(icons.getPageIconResId(i, i == selected));
		}
		// Snaps the indicator onto the selected tab with no partial offset.
		tabStrip.setPositionOffset(selected, 0);
	}
}
