/*
 * Runs the classic digital-clock alarm theme on top of ImageRowBuilder. It sets the separator,
 * pre-alarm sound and gradient in onCreate, adds a hidden full-screen image in createScenery, and
 * sizes the digital-font clock in bindViews. As elapsedMinutes advances, updateAlarmProgress fades
 * the image in, brightens a yellow glow around the clock, and walks the container background
 * through a chain of greens. Each animator is registered with scenery through addAnimator.
 */
package com.ralsania.glimmer.display.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.alarm.ImageRowBuilder;

public class alarmClassicActivity extends ImageRowBuilder {

	private ImageView background;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		timeSeparator = ":";
		beforeAlarmSound = "before_alarm_ducks.mp3";

		// This gradient is decoded into the inherited backgroundBitmap field before the base class
		// goes on to use it.
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_classic_gradient);
	}

	@Override
	public void createScenery() {
		super.createScenery();

		background = new ImageView(getApplicationContext());
		background.setBackgroundResource(R.drawable.digital_alarm);
		background.setLayoutParams(new ViewGroup.LayoutParams((int) screenWidth, (int) screenHeight));
		// The image starts fully transparent and becomes visible only through the fade started at
		// minute 1.
		background.setAlpha(0f);

		animationContainer.addView(background);
	}

	@Override
	public void bindViews() {
		
		super.bindViews();

		clockText.setTypeface(dataManager.digitalFont);
		
		// The text size is picked from the screen width in density-independent units. For example,
		// 1080 px at density 3 gives 360, so the size is 150. Widths from 400 up to 999 get 250,
		// and 1000 or more get 350.
		if (screenWidth / density < 400) {
			clockText.setTextSize(150);

		} else if ((screenWidth / density >= 400) && (screenWidth / density < 1000)) {
			clockText.setTextSize(250);
		} else {
			clockText.setTextSize(350);
		}
		// The glow starts transparent, and updateAlarmProgress raises its alpha later.
		clockText.setShadowLayer(20, 0, 0, Color.TRANSPARENT);
	}

	@Override
	public void onDestroy() {

		// The image is released before super.onDestroy, while the field still points to it.
		releaseViewTree(background);

		background = null;
		
		super.onDestroy();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void stopTimers() {
		super.stopTimers();
	}

	@Override
	public void setDarkColors() {
		// These two ARGB values are stored in inherited fields for the base class to apply.
		dimTextColor = 0xFF003100;
		brightTextColor = 0xFF42CEBC;
	}

	@Override
	public void updateAlarmProgress() {

		super.updateAlarmProgress();

		// Each check fires only on the call where elapsedMinutes equals that exact value, so a
		// skipped minute skips its step.
		if (elapsedMinutes == 1) {

			ObjectAnimator fadein = ObjectAnimator.ofFloat(background, "alpha", 0f, 1f);
			fadein.setInterpolator(new LinearInterpolator());
			fadein.setDuration(toScaledMillis(600));
			scenery.addAnimator(fadein, 0);
			fadein.start();
		}

		if (elapsedMinutes == 5) {
			// From minute 5 to 17 the glow colour stays the same while its alpha byte rises by
			// 0x11 each minute, from 0x11 up to 0xDD. After minute 17 it stays at 0xDD.
			clockText.setShadowLayer(20, 0, 0, 0x11FFFD46);
		}
		if (elapsedMinutes == 6) {
			clockText.setShadowLayer(20, 0, 0, 0x22FFFD46);
		}
		if (elapsedMinutes == 7) {
			clockText.setShadowLayer(20, 0, 0, 0x33FFFD46);
		}
		if (elapsedMinutes == 8) {
			clockText.setShadowLayer(20, 0, 0, 0x44FFFD46);
		}
		if (elapsedMinutes == 9) {
			clockText.setShadowLayer(20, 0, 0, 0x55FFFD46);
		}
		if (elapsedMinutes == 10) {
			clockText.setShadowLayer(20, 0, 0, 0x66FFFD46);
		}
		if (elapsedMinutes == 11) {
			clockText.setShadowLayer(20, 0, 0, 0x77FFFD46);
		}
		if (elapsedMinutes == 12) {
			clockText.setShadowLayer(20, 0, 0, 0x88FFFD46);
		}
		if (elapsedMinutes == 13) {
			clockText.setShadowLayer(20, 0, 0, 0x99FFFD46);
		}
		if (elapsedMinutes == 14) {
			clockText.setShadowLayer(20, 0, 0, 0xAAFFFD46);
		}
		if (elapsedMinutes == 15) {
			clockText.setShadowLayer(20, 0, 0, 0xBBFFFD46);
		}
		if (elapsedMinutes == 16) {
			clockText.setShadowLayer(20, 0, 0, 0xCCFFFD46);
		}
		if (elapsedMinutes == 17) {
			clockText.setShadowLayer(20, 0, 0, 0xDDFFFD46);
		}

		// Background fades run every five minutes, from minute 5 to 25. Each one starts from the
		// previous target colour, so the colour never jumps between steps.
		if (elapsedMinutes == 5) {
			ObjectAnimator fadein = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(),
					Color.TRANSPARENT, 0xFF1E2504);
			fadein.setInterpolator(new LinearInterpolator());
			fadein.setDuration(toScaledMillis(300));
			scenery.addAnimator(fadein, 0);
			fadein.start();
		}

		if (elapsedMinutes == 10) {
			ObjectAnimator fadein = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(),
					0xFF1E2504, 0xFF113500);
			fadein.setInterpolator(new LinearInterpolator());
			fadein.setDuration(toScaledMillis(300));
			scenery.addAnimator(fadein, 0);
			fadein.start();
		}
		if (elapsedMinutes == 15) {
			ObjectAnimator fadein = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(),
					0xFF113500, 0xFF08681C);
			fadein.setInterpolator(new LinearInterpolator());
			fadein.setDuration(toScaledMillis(300));
			scenery.addAnimator(fadein, 0);
			fadein.start();
		}
		if (elapsedMinutes == 20) {
			ObjectAnimator fadein = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(),
					0xFF08681C, 0xFF2DB077);
			fadein.setInterpolator(new LinearInterpolator());
			fadein.setDuration(toScaledMillis(300));
			scenery.addAnimator(fadein, 0);
			fadein.start();
		}
		if (elapsedMinutes == 25) {
			ObjectAnimator fadein = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(),
					0xFF2DB077, 0xFF00FF90);
			fadein.setInterpolator(new LinearInterpolator());
			fadein.setDuration(toScaledMillis(300));
			scenery.addAnimator(fadein, 0);
			fadein.start();
		}
	}

}
