package com.ralsania.glimmer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.core.ScreenManager;

/**
 * Featured app page: a title, a line of text and a button that opens the app's store page
 * (linkRes). Subclasses set other texts or another button action.
 */
public class wfchdActivity extends Activity implements OnClickListener {

	protected int titleRes = R.string.featured_wfchd_title;
	protected int textRes = R.string.featured_wfchd_text;
	protected int linkRes = R.string.featured_wfchd_url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_page);
		ScreenManager.getInstance().applyOrientation(this, false);

		((TextView) findViewById(R.id.page_title)).setText(titleRes);
		((TextView) findViewById(R.id.page_text)).setText(textRes);
		findViewById(R.id.page_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(linkRes))));
	}
}
