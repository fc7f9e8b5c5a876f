package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.GlimmerManager;
import com.ralsania.glimmer.framework.core.ScreenManager;

/**
 * Asks for a rating: the button opens the app's store page. It grants nothing.
 */
public class paymentFreeActivity extends Activity implements OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_page);
		ScreenManager.getInstance().applyOrientation(this, false);

		((TextView) findViewById(R.id.page_title)).setText(R.string.pay_free_title);
		((TextView) findViewById(R.id.page_text)).setText(R.string.pay_free_text);
		findViewById(R.id.page_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		GlimmerManager.getInstance().openPlayStore();
	}
}
