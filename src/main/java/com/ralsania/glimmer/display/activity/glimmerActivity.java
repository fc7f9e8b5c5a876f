/*
 * Hosts the main tabbed screen: a ViewPager with MainPagerAdapter and a SlidingTabLayout. Every
 * page change, and the first page once built, goes through showPage to PageManager. PageManager
 * also receives this activity in onCreate, time picker results and the first chance at each key
 * press. onCreate loads fonts and starts billing setup. Each onResume starts a 400 DelayTimer that
 * runs GlimmerManager's startup checks and the crash report, and onPause cancels it and resets
 * screen brightness.
 */
package com.ralsania.glimmer.display.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.codetroopers.betterpickers.timepicker.TimePickerDialogFragment;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.display.adapter.MainPagerAdapter;
import com.ralsania.glimmer.display.widgets.SlidingTabLayout;
import com.ralsania.glimmer.framework.device.BrightnessManager;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.core.ScreenManager;
import com.ralsania.glimmer.framework.listeners.IndexToggleListener;
import com.ralsania.glimmer.framework.tools.CrashReporter;
import com.ralsania.glimmer.framework.tools.DelayTimer;

public class glimmerActivity extends AppCompatActivity implements TimePickerDialogFragment.TimePickerDialogHandler, IndexToggleListener {
	public ViewPager pager;
	
	private DelayTimer loadTimer;
	
	private GlimmerManager appController;
	
	private String logTag = "glimmerActivity";
	private boolean resumed = false;
	
	@Override
	public void onDialogTimeSet(int reference, int hourOfDay, int minutes) {
		// Forwards the picker result with the reference moved to the last argument, as
		// forwardTimeSet takes it.
		PageManager.getInstanceOrNull().forwardTimeSet(hourOfDay, minutes, reference);
	}
	
	@Override
	public void onItemToggled(int index, boolean backward) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogManager.getInstance().logEntry(logTag, "onCreate");

		appController = GlimmerManager.getInstance();
		// PageManager gets this activity before the pager and its pages are created below.
		PageManager.getInstanceOrNull().activity = this;
		appController.loadFonts();
		
		appController.initBillingManager();
		// Billing is initialised before its setup starts.
		appController.startBillingSetup();
				
		setContentView(R.layout.activity_main);
		
		ScreenManager.getInstance().applyOrientation(this, false);

		// Set up toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
				
		// Set up tabs
		pager = (ViewPager) findViewById(R.id.pager);
		MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), pager);
		
		pager.setAdapter(mainPagerAdapter);
		SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		mSlidingTabLayout.setViewPager(pager);
		
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int index) {
				// Each selected tab becomes PageManager's current page through showPage.
				showPage(index);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			public void onPageScrollStateChanged(int state) {}
		});
		// The page shown at start gets no onPageSelected: it becomes PageManager's current page
		// once the pager has built it.
		pager.post(new Runnable() {
			public void run() {
				showPage(pager.getCurrentItem());
			}
		});
		
		// Shopping button
		findViewById(R.id.shop).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appController.shopLinkHome));
				// NO_HISTORY keeps the opened page out of the back stack once the user leaves it;
				// CLEAR_WHEN_TASK_RESET clears it when the task is reset.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(i);
			}
		});
        
        FacebookSdk.sdkInitialize(getApplicationContext());
	}
	
	/** Makes the pager's page at index PageManager's current page and shows it. */
	private void showPage(int index) {
		MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();
		PageManager.getInstanceOrNull().onViewPagerFragmentChanged(adapter.getItem(index), adapter.getTabId(index));
	}

   @Override
   public void onDestroy() {
       super.onDestroy();
   }
       
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogManager.getInstance().logEntry("Activity home", "onKeyDown : Key pressed = "+keyCode);
		
		// PageManager handles keys first; a true result consumes the key and skips the back
		// handling below.
		if (PageManager.getInstanceOrNull().dispatchKeyEvent(keyCode, event)){
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// From another tab, back returns to the home tab. On the home tab default handling
			// applies.
			if (pager.getCurrentItem() > 0 && PageManager.getInstanceOrNull().gotoFragment(this, pager, MainPagerAdapter.TAB_IDS[0])){
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}
		
	@Override
	public void onPause() {
		super.onPause();

		// onResume runs before onPause, so loadTimer is set here; cancelling it keeps the startup
		// checks from running after the screen pauses.
		loadTimer.cancel();
		resumed = false;
		
		// Screen brightness is reset on leaving, and deactivating AppEventsLogger pairs with its
		// activation in onResume.
		BrightnessManager.getInstance().resetBrightness(this);
		
		AppEventsLogger.deactivateApp(this);
	}
		
	@Override
	public void onResume() {
		super.onResume();

		// Time format is reloaded on every resume.
		appController.loadTimeFormat();
		
		AppEventsLogger.activateApp(this);
		
		// Startup checks wait 400 after resume and run on the timer's callback; a pause before
		// then cancels them.
		loadTimer = new DelayTimer(400).start(new DelayTimer.TimeoutListener() {
			@Override
			public void onTimeout() {
				// A widget's message may switch night mode after the page was shown.
				boolean widgetMessage = getIntent().hasExtra("message");
				appController.runStartupChecks(glimmerActivity.this);
				if (widgetMessage) showPage(pager.getCurrentItem());
				// Crash reporting runs last, after the checks and any page refresh.
				CrashReporter.getInstance().reportCrash(glimmerActivity.this);
			}
		});

		// resumed is true only between onResume and onPause.
		resumed = true;
	}
	
}
