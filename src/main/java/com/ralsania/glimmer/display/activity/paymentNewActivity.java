/*
 * Shows the purchase offer screen with an optional sale countdown and starts an in-app purchase on
 * a button click. onCreate wires the unlock buttons to onClick, labels them by whether a first
 * offer exists, and hides the sale card. onResume starts a one-second DelayTimer whose ticks call
 * updateCountdown, and onPause cancels it. Purchase results come back through onActivityResult and
 * go to the billing manager held by GlimmerManager.
 */
package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.core.ScreenManager;
import com.ralsania.glimmer.framework.tools.DelayTimer;

public class paymentNewActivity extends Activity implements View.OnClickListener {

	private static String logTag = "paymentNewActivity";
	private GlimmerManager appConfig;
	private View saleCard;
	private TextView saleDaysView, saleHoursView, saleMinutesView, saleSecondsView;
	private DelayTimer countdownTimer;

	/**
	 * The timer is built and given its listener only once; later calls just restart it. The
	 * countdown is drawn right away rather than after the first one-second delay.
	 */
	private void startCountdown() {
		if (countdownTimer == null) {
			countdownTimer = new DelayTimer(1000);
			countdownTimer.start(new DelayTimer.TimeoutListener() {
				@Override
				public void onTimeout() {
					updateCountdown();
				}
			});
		}
		countdownTimer.restart();
		updateCountdown();
	}

	/**
	 * Reads the remaining time as two decimal digits per field, DDHHMMSS; 2031545, for example,
	 * gives 02 days, 03 hours, 15 minutes and 45 seconds, each padded by padNumber.
	 */
	private void updateCountdown() {
		if (appConfig == null) {
			saleCard.setVisibility(View.GONE);
			return;
		}
		long remainingTime = appConfig.getRemainingTime(this);
		// A zero time closes the screen if the card was showing, which means the sale ran out
		// while on screen; if the card was never shown it just stays hidden. Both early returns
		// skip restart, so the ticks stop.
		if (remainingTime == 0) {
			if (saleCard.getVisibility() == View.VISIBLE) {
				finish();
			} else {
				saleCard.setVisibility(View.GONE);
			}
			return;
		}
		saleCard.setVisibility(View.VISIBLE);
		long secondes = remainingTime % 100;
		long minutes = (remainingTime / 100) % 100;
		long hours = (remainingTime / 10000) % 100;
		long days = (remainingTime / 1000000) % 100;
		saleDaysView.setText(appConfig.padNumber(days));
		saleHoursView.setText(appConfig.padNumber(hours));
		saleMinutesView.setText(appConfig.padNumber(minutes));
		saleSecondsView.setText(appConfig.padNumber(secondes));
		// Re-arms the timer after each drawn update so the next tick comes one second later.
		countdownTimer.restart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode	+ "," + data);

		// Pass on the activity result to the helper for handling
		if (!appConfig.billingManager.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(logTag, "onActivityResult handled by IABUtil.");
		}

	}

	@Override
	public void onClick(View v) {
		Tracker tracker = ((applicationClass) getApplication()).getTracker();
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.ga_conversion))
				.setAction(getString(R.string.ga_click))
				.setLabel(getString(R.string.ga_go_store)).build());
		AppEventsLogger.newLogger(this).logEvent(getString(R.string.ga_go_store));
		// The product passed to startPurchase depends on hasFirstOffer, matching the button label
		// chosen in onCreate.
		if (appConfig.hasFirstOffer())
		{
			LogManager.getInstance().logEntry(logTag, "pay 1");
			appConfig.startPurchase(7, this);
		}
		else {
			LogManager.getInstance().logEntry(logTag, "pay 2,5");
			appConfig.startPurchase(8, this);
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payment_new);
		ScreenManager.getInstance().applyOrientation(this, false);
        appConfig = GlimmerManager.getInstance();
        if (PageManager.getInstanceOrNull() == null)
        {
            this.finish();
            return;
        }
        findViewById(R.id.unlock2).setOnClickListener(this);

        // unlock1 is optional in the layout, hence the null check; unlock2 is used without one.
        Button validButton = (Button)findViewById(R.id.unlock1);
        if (validButton != null) {
			validButton.setOnClickListener(this);
			validButton.setText(appConfig.hasFirstOffer() ? this.getString(R.string.unlock1) : this.getString(R.string.unlock2));
		}
        Button unlock2 = (Button)findViewById(R.id.unlock2);
    	unlock2.setOnClickListener(this);
    	unlock2.setText(appConfig.hasFirstOffer() ? this.getString(R.string.unlock1) : this.getString(R.string.unlock2));

        if (appConfig.darkBitmap != null) {
			ImageView headerImage = (ImageView) findViewById(R.id.header_picture);
			headerImage.setBackground(appConfig.darkBitmap);
		}

		TextView salesTitle = (TextView) findViewById(R.id.sales_title);
		// Shows an empty string when no sales_label preference is stored.
		salesTitle.setText(PreferenceManager.getInstance().getString("sales_label", ""));

		saleCard = findViewById(R.id.sale_card);
		// Stays hidden until updateCountdown finds time left.
		saleCard.setVisibility(View.GONE);
		saleDaysView = (TextView) findViewById(R.id.sale_days);
		saleHoursView = (TextView) findViewById(R.id.sale_hrs);
		saleMinutesView = (TextView) findViewById(R.id.sale_mins);
		saleSecondsView = (TextView) findViewById(R.id.sale_secs);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	@Override
    protected void onResume() {
    	super.onResume();
	    startCountdown();

		applicationClass application = (applicationClass) getApplication();
	    Tracker tracker = application.getTracker();
	    tracker.setScreenName("PaymentNewActivity");
	    tracker.enableAdvertisingIdCollection(true);
	    tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
