/*
 * Pager adapter for five main tabs, each defined by an id in TAB_IDS and a pair of icons in
 * TAB_ICONS at the same index. getItem first asks PageManager for a fragment already attached at
 * that position. It creates a new one from the tab id only when none is found.
 */
package com.ralsania.glimmer.display.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.display.widgets.SlidingTabLayout;
import com.ralsania.glimmer.framework.core.PageManager;

public class MainPagerAdapter extends FragmentPagerAdapter implements SlidingTabLayout.PageIconProvider
    {

        /**
         * This order sets the tab order and getCount returns its length, so TAB_ICONS needs a row
         * for each entry.
         */
        public static final int[] TAB_IDS = new int[]{
                1100,
                1101,
                1102,
                1103,
                1104
                };

        /**
         * Column 0 is green and column 1 is white; getPageIconResId picks white for the selected
         * tab.
         */
        public static final int[][] TAB_ICONS = new int[][]{
                {R.drawable.ic_home_green,R.drawable.ic_home_white},
                {R.drawable.ic_alarm_green,R.drawable.ic_alarm_white},
                {R.drawable.ic_settings_green,R.drawable.ic_settings_white},
                {R.drawable.ic_night_mode_green,R.drawable.ic_night_mode_white},
                {R.drawable.ic_more_green,R.drawable.ic_more_white}
        };


        private static final String tag = "a";
        private FragmentManager fragmentManager;
        private ViewPager viewPager;
        
        public MainPagerAdapter(FragmentManager fm,ViewPager viewpager) {
            super(fm);
            fragmentManager=fm;
            viewPager = viewpager;
        }


        @Override
        public int getPageIconResId(int position,boolean selected ) {
            return TAB_ICONS[position][selected?1:0];
        }

        @Override
        public Fragment getItem(int position) {

            // Reuse an existing fragment for this position if there is one
        	Fragment page = PageManager.getInstanceOrNull().findFragment(fragmentManager,viewPager, position);
        	
        	if (page != null)
        	{
        		return page;
        	}
        	
        	// PageManager builds the page from the tab id, not the position; position 2 yields id
        	// 1102.
        	return PageManager.getInstanceOrNull().createFragment(TAB_IDS[position]);

        }

        @Override
        public int getCount() {
            return TAB_IDS.length;
        }

        public int getTabId(int i) {
            return TAB_IDS[i];
        }
    }
