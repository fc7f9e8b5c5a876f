package com.ralsania.glimmer.display.activity;

import android.view.View;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.GlimmerManager;

/**
 * Asks for a rating: the button opens the app's store page. It grants nothing.
 */
public class paymentFreeActivity extends wfchdActivity {

	public paymentFreeActivity() {
		titleRes = R.string.pay_free_title;
		textRes = R.string.pay_free_text;
	}

	@Override
	public void onClick(View v) {
		GlimmerManager.getInstance().openPlayStore();
	}
}
