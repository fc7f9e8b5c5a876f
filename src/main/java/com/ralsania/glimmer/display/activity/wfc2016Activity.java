package com.ralsania.glimmer.display.activity;

import com.ralsania.glimmer.R;

/**
 * Featured app page of the second featured app.
 */
public class wfc2016Activity extends wfchdActivity {

	public wfc2016Activity() {
		titleRes = R.string.featured_wfc2016_title;
		textRes = R.string.featured_wfc2016_text;
		linkRes = R.string.featured_wfc2016_url;
	}
}
