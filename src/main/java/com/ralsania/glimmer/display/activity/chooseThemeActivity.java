/*
 * Lets the user page through GlimmerManager's alarmThemes and pick one, with selectedIndex
 * following the shown page. The try button launches an alarm for that theme. The select button
 * stores the theme's activityName under the "alarmTheme" preference and closes the screen. If the
 * theme is not free and the app is unpaid, select instead sends analytics events and starts a
 * purchase. onCreate opens the pager on the saved theme and labels the button to match.
 */
package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.display.adapter.ThemePagerAdapter;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.core.ScreenManager;
import com.ralsania.glimmer.framework.data.ThemeInfo;

public class chooseThemeActivity extends Activity implements OnClickListener {
	
	private GlimmerManager glimmerManager;
	private ViewPager themePager;
	private TextView themeTitle;
	private Button selectButton;
	
	private String logTag = "setupAlarmActivity";
	
	private int selectedIndex = 0;	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.alarm_theme_try:
			// Previews the theme on the current page through launchAlarm; nothing is saved.
			glimmerManager.launchAlarm(3, selectedIndex);
			break;
		case R.id.alarm_theme_select:
			// A locked theme sends a conversion event to both analytics loggers, starts the
			// purchase and returns without saving or closing.
			if (!GlimmerManager.getInstance().isPaid && !GlimmerManager.getInstance().alarmThemes.get(selectedIndex).free){

				Tracker easyTracker = ((applicationClass) getApplication()).getTracker();
				easyTracker.send(new HitBuilders.EventBuilder()
			        .setCategory(getString(R.string.ga_conversion))
			        .setAction(getString(R.string.ga_click))
			        .setLabel(getString(R.string.ga_from_theme))
				    .build());
				AppEventsLogger.newLogger(this).logEvent(getString(R.string.ga_from_theme));
				
				glimmerManager.startPurchase(this);
				return;
			}
			// The stored value is the theme's activityName, the same string the lookup in onCreate
			// matches.
			PreferenceManager.getInstance().putString("alarmTheme", glimmerManager.alarmThemes.get(selectedIndex).activityName);
			finish();
			break;
		default:
			break;
		}	
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogManager.getInstance().logEntry(logTag, "onCreate");
		glimmerManager = GlimmerManager.getInstance();
		setContentView(R.layout.activity_choose_theme);
		
		ScreenManager.getInstance().applyOrientation(this, false);
		
		themeTitle = (TextView) findViewById(R.id.theme_title);
		findViewById(R.id.alarm_theme_try).setOnClickListener(this);
		selectButton = (Button) findViewById(R.id.alarm_theme_select);
		selectButton.setOnClickListener(this);
		
		ThemePagerAdapter adapter = new ThemePagerAdapter();

		themePager = (ViewPager) findViewById(R.id.pager);
		themePager.setAdapter(adapter);
		themePager.setClipToPadding(false);
		// Thirty density-scaled pixels of padding on each side, with clipping to padding off, let
		// neighbouring pages show beside the current one.
		themePager.setPadding(
				(int) (30 * ScreenManager.getInstance().density), 0,
				(int) (30 * ScreenManager.getInstance().density), 0);

		String alarmTheme = PreferenceManager.getInstance().getString("alarmTheme", "alarmNatureActivity");
		// When no theme matches the saved name, selectedIndex stays 0 and the pager stays on the
		// first page.
		for (int index = 0; index < glimmerManager.alarmThemes.size(); index++){
			if (glimmerManager.alarmThemes.get(index).activityName.equals(alarmTheme)) {
				// This runs before the page listener is attached, which is then called once
				// for the page shown.
				themePager.setCurrentItem(index);
				selectedIndex = index;
				break;
			}
		}
		ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			public void onPageScrollStateChanged(int state) {}

			public void onPageSelected(int position) {
				selectedIndex = position;
				
				ThemeInfo themeInfo = glimmerManager.alarmThemes.get(position);
				themeTitle.setText(themeInfo.title);
				
				// The button says select when the theme can be used and obtain when it must be
				// bought, the same free-or-paid test onClick applies.
				if (glimmerManager.isPaid || themeInfo.free){
					selectButton.setText(R.string.alarm_theme_select);
				}
				else{
					selectButton.setText(R.string.alarm_theme_obtain);
				}
			}
		};
		themePager.addOnPageChangeListener(pageListener);
		pageListener.onPageSelected(selectedIndex);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Get tracker.
	    Tracker t = ((applicationClass)getApplication()).getTracker();

	    // Set screen name.
	    t.setScreenName("ChooseThemeActivity");
	    // Advertising ID collection is enabled on the tracker before each screen view is sent.
	    t.enableAdvertisingIdCollection(true);

	    // Send a screen view.
	    t.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
