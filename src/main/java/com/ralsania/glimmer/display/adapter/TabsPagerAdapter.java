/*
 * Feeds a view pager entirely from the shared pageManager singleton, asking it for the page count
 * and for each position's fragment, so the adapter keeps no pages itself.
 */
package com.ralsania.glimmer.display.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ralsania.glimmer.framework.managers.pageManager;

public class TabsPagerAdapter extends FragmentPagerAdapter {
	
    /**
     * Constructor
     * @param fm
     * 		the fragment manager
      */
    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        // The manager's result is cast, so each page it supplies must be a support Fragment.
        return (Fragment) pageManager.getInstance().pagerGetFragment(position);
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        return pageManager.getInstance().pagerGetFragmentCount();
    }
}
