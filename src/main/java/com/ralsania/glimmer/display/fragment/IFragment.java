/*
 * Declares callbacks for pager scroll state, menu item selection, hiding, showing and key presses.
 */
package com.ralsania.glimmer.display.fragment;

import android.view.KeyEvent;
import android.view.MenuItem;

public interface IFragment 
{	
    void onPageScrollStateChanged(int state);
	
    boolean optionsItemSelected(MenuItem item);
    
    void onHide();
    
    void onShow();
    
    boolean onKeyDown(int keyCode, KeyEvent event);
}
