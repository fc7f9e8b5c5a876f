/*
 * Shows purchase options and an intro text that types itself out. Each option's click passes a
 * fixed product index from 0 to 6 to appModel.purchase, and results from the billing flow come
 * back through onActivityResult to the billing manager. The rating row, which opens
 * paymentFreeActivity, is clickable only when the "unlockForRatingPossible" preference is set and
 * the app is not paid; otherwise it is shrunk to zero height. The activity finishes at once when
 * PageManager has no instance.
 */
package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralsania.glimmer.R;
import com.ralsania.glimmer.applicationClass;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.LogManager;
import com.ralsania.glimmer.framework.core.PageManager;
import com.ralsania.glimmer.framework.core.PreferenceManager;
import com.ralsania.glimmer.framework.core.ScreenManager;

public class paymentChooseActivity extends Activity implements OnClickListener {

	private GlimmerManager appModel;

	private static String TAG = "paymentChooseActivity";

	/**
	 * Full intro from resources; typedText is the prefix shown so far and grows until the two are
	 * equal.
	 */
	private String introText = "";
	private String typedText = "";
	private Handler typingHandler = new Handler();
	// reveals the intro text two characters at a time
	private Runnable typingRunnable = new Runnable() {
		@Override
		public void run() {

			int currentLen = typedText.length();

			if (currentLen < introText.length()) {
				// When only one character remains, it is added alone: a 5-character text shows 2,
				// 4, then 5 characters. Each step reposts itself after 20 ms, and removeCallbacks
				// first keeps a single pending copy.
				if (currentLen + 1 < introText.length()) {
					typedText = introText.substring(0, currentLen + 2);
				} else {
					typedText = introText.substring(0, currentLen + 1);
				}
				typingView.setText(typedText);
				typingHandler.removeCallbacks(typingRunnable);
				typingHandler.postDelayed(typingRunnable, 20);
			}
		}
	};
	private TextView typingView;

	@Override
	protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
		Log.d(TAG, "onActivityResult(" + paramInt1 + "," + paramInt2 + "," + paramIntent);
		// The billing manager sees the result first; default handling runs only when it returns
		// false.
		if (!appModel.billingManager.handleActivityResult(paramInt1, paramInt2, paramIntent)) {
			super.onActivityResult(paramInt1, paramInt2, paramIntent);
			return;
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Product indexes are fixed per row, from 0 for ll_cofe to 6 for ll_restaurant.
		case R.id.ll_cofe: {
			LogManager.getInstance().logEntry(TAG, "cofe !");
			appModel.purchase(0, this);
			break;
		}
		case R.id.ll_pie: {
			LogManager.getInstance().logEntry(TAG, "pie !");
			appModel.purchase(1, this);
			break;
		}
		case R.id.ll_gas: {
			LogManager.getInstance().logEntry(TAG, "gas !");
			appModel.purchase(2, this);
			break;
		}
		case R.id.ll_salad: {
			LogManager.getInstance().logEntry(TAG, "salad !");
			appModel.purchase(3, this);
			break;
		}
		case R.id.ll_beer: {
			LogManager.getInstance().logEntry(TAG, "beer !");
			appModel.purchase(4, this);
			break;
		}
		case R.id.ll_cinema: {
			LogManager.getInstance().logEntry(TAG, "cinema !");
			appModel.purchase(5, this);
			break;
		}		
		case R.id.ll_restaurant: {
			LogManager.getInstance().logEntry(TAG, "restaurant !");
			appModel.purchase(6, this);
			break;
		}
		case R.id.ll_rating: {
			LogManager.getInstance().logEntry(TAG, "rating !");
			startActivity(new Intent(paymentChooseActivity.this, paymentFreeActivity.class));
			break;
		}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payment_choose);

		ScreenManager.getInstance().applyOrientation(this, false);
		appModel = GlimmerManager.getInstance();

		// Finishing here skips all listener setup and the typing effect.
		if (PageManager.getInstanceOrNull() == null) {
			finish();
			return;
		}

		((LinearLayout) findViewById(R.id.ll_cofe)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.ll_pie)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.ll_gas)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.ll_salad)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.ll_beer)).setOnClickListener(this);

		((LinearLayout) findViewById(R.id.ll_cinema)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.ll_restaurant)).setOnClickListener(this);

		introText = getResources().getString(R.string.pay_intro_choose);

		if (PreferenceManager.getInstance().getBoolean("unlockForRatingPossible", false) && !appModel.isPaid) {
			typingView = (TextView) findViewById(R.id.tv_rating);
			((LinearLayout) findViewById(R.id.ll_rating)).setOnClickListener(this);
		} else {
			// Height 0 and width 1 hide the rating row without removing it from the layout, and it
			// gets no click listener.
			ViewGroup.LayoutParams params = ((LinearLayout) findViewById(R.id.ll_rating)).getLayoutParams();
			params.height = 0;
			params.width = 1;
		}

		typingView = (TextView) findViewById(R.id.tv_text);
		typingView.setTypeface(appModel.lightFont);
		typingHandler.removeCallbacks(typingRunnable);
		// Typing starts 200 ms after creation.
		typingHandler.postDelayed(typingRunnable, 200);

	}

	protected void onPause() {
		super.onPause();
		// Stops further typing steps while the activity is paused.
		typingHandler.removeCallbacks(typingRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();

		applicationClass application = (applicationClass) getApplication();
		Tracker mTracker = application.getTracker();
		mTracker.setScreenName("PaymentChooseActivity");
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
