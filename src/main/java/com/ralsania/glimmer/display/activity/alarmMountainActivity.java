/*
 * Plays a mountain scene along a timeline of elapsed minutes. updateAlarmProgress compares
 * elapsedMinutes with the frame fields, and on a match it starts colour and alpha animators, flips
 * the direction of the star fade, or starts and stops the cloud loop. Two Handler loops take views
 * from pools and pass them to scenery.animate: stars every toScaledMillis(2f), and clouds at a
 * period that lengthens late in the twilight span. onItemClick puts those views back into their
 * pools. Each mountain layer is drawn twice, as a tinted copy that appears first and an untinted
 * copy faded in over it.
 */
package com.ralsania.glimmer.display.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.animation.AnimationController;
import com.ralsania.glimmer.framework.alarm.ImageRowBuilder;

import java.util.ArrayList;

public class alarmMountainActivity extends ImageRowBuilder {

	private ArrayList<ImageView> stars;
	private ArrayList<ImageView> clouds;
	private ImageView sunView;
	private ImageView skyView;
	private ImageView frontView;
	private ImageView frontFadeView;
	private ImageView backView;
	private ImageView backFadeView;
	/**
	 * Elapsed-minute marks checked in updateAlarmProgress. skyFadeFrame and dawnFrame share 10,
	 * and nightFrame and finalFrame share 22, so the blocks for those marks run in the same call,
	 * in source order.
	 */
	private long startFrame = 1;
	private long dawnFrame = 10;
	private long twilightFrame = 11;
	private long nightFrame = 22;
	private long sunsetFrame = 17;
	private long sunsetEndFrame = 28;
	private long skyFadeFrame = 10;
	private long skyFadeEndFrame = 18;
	private long finalFrame = 22;
	private Handler frameHandler = new Handler();
	private Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			// Removing before reposting keeps only one star tick pending.
			frameHandler.removeCallbacks(frameRunnable);
			sendStar();
			frameHandler.postDelayed(frameRunnable, toScaledMillis(2f));
		}
	};
	/**
	 * Opacity for newly sent stars. It climbs from 0 by .01 per tick and nears 1 after about 100
	 * ticks; after dawnFrame it falls by .02 per tick and reaches 0 in about 50.
	 */
	private float starAlpha = 0f;
	private float starAlphaStep = .01f;
	private Handler cloudHandler = new Handler();
	private Runnable cloudRunnable = new Runnable() {
		@Override
		public void run() {
			sendCloud();
			cloudHandler.removeCallbacks(cloudRunnable);
			// Long arithmetic over the 11-minute twilight span, of which only the part above 50 is
			// added. At minute 20 the value is 540 / 11 = 49, giving 0; at minute 21 it is 600 /
			// 11 = 54, giving 4 and a period of toScaledMillis(5.8f).
			long delay = 60 * (elapsedMinutes - twilightFrame) / (nightFrame - twilightFrame);
			if (delay > 50) {
				delay -= 50;
			}
			else {
				delay = 0;
			}
			cloudHandler.postDelayed(cloudRunnable, toScaledMillis(1.8f + delay));
		}
	};
	/**
	 * Opacity for each new cloud. It rises by .01 per cloud to about 1 and is never lowered.
	 */
	private float cloudAlpha = 0f;

	/**
	 * Takes one star per tick but always leaves the last one in the pool. Alpha climbs toward 1
	 * while the step is positive and falls toward 0 while it is negative. A star taken while
	 * starAlpha has fallen to 0f or below is not animated, and the method returns false.
	 */
	private boolean sendStar() {
		if (stars.size() > 1) {
			ImageView star = stars.get(0);
			stars.remove(0);

			if (starAlpha < 1f && starAlphaStep > 0f) {
				starAlpha += starAlphaStep;
			}

			if (starAlpha > 0f && starAlphaStep < 0f) {
				starAlpha += starAlphaStep;
			}

			if (starAlpha <= 0f) {
				return false;
			}

			scenery.animate(star, toScaledMillis(60f), starAlpha, AnimationController.TYPE_EDGE, 0);
		}
		return true;
	}

	private void sendCloud() {
		// As with stars, the last cloud always stays in the pool.
		if (clouds.size() > 1) {
			ImageView cloud = clouds.get(0);
			clouds.remove(0);

			if (cloudAlpha < 1f) {
				cloudAlpha += .01f;
			}

			scenery.animate(cloud, toScaledMillis(300f), cloudAlpha, AnimationController.TYPE_FADE, 0);
		}
	}

	@Override
	public void createScenery() {
		super.createScenery();

		skyView = new ImageView(getApplicationContext());
		skyView.setBackgroundResource(R.drawable.mountain_sunrize_sky);
		skyView.setLayoutParams(new ViewGroup.LayoutParams((int) screenWidth, (int) screenHeight));
		// Full-screen sky, invisible until skyFadeFrame.
		skyView.setAlpha(0f);

		frontView = new ImageView(getApplicationContext());
		frontView.setImageResource(R.drawable.mountain_front);

		frontFadeView = new ImageView(getApplicationContext());
		frontFadeView.setImageResource(R.drawable.mountain_front);

		Drawable frontDrawable = frontView.getDrawable();
		// mutate() gives this drawable its own state, so the MULTIPLY filter darkens only
		// frontView and frontFadeView keeps the plain image; fading that copy in later makes the
		// mountain appear to lighten.
		frontDrawable.mutate();
		frontDrawable.setColorFilter(0xFF010235, PorterDuff.Mode.MULTIPLY);

		float factor;
		int defaultWidth;
		int defaultHeight;

		// Portrait scales a 360x429 image to the full screen width, while landscape treats the
		// image as part of a 640-wide layout. With a factor of 3 this gives 1080x1287 in portrait
		// and 1386x975 in landscape.
		if (orientation == ORIENTATION_PORTRAIT) {
			defaultWidth = 360;
			defaultHeight = 429;
			factor = screenWidth / (float) defaultWidth;
			defaultWidth = Math.round(defaultWidth * factor);
			defaultHeight = Math.round(defaultHeight * factor);
		}
		else {
			defaultWidth = 462;
			defaultHeight = 325;
			factor = screenWidth / 640f;
			defaultWidth = Math.round(defaultWidth * factor);
			defaultHeight = Math.round(defaultHeight * factor);
		}

		frontFadeView.setLayoutParams(new ViewGroup.LayoutParams(defaultWidth, defaultHeight));
		// Both front copies sit in the bottom-right corner; at 1386 wide on a 1920 screen, x is
		// 534.
		frontFadeView.setX(screenWidth - defaultWidth);
		frontFadeView.setY(screenHeight - defaultHeight);
		frontFadeView.setAlpha(0f);

		frontView.setLayoutParams(new ViewGroup.LayoutParams(defaultWidth, defaultHeight));
		frontView.setX(screenWidth - defaultWidth);
		frontView.setY(screenHeight - defaultHeight);
		frontView.setAlpha(0f);

		backView = new ImageView(getApplicationContext());
		backView.setImageResource(R.drawable.mountains_back);

		backFadeView = new ImageView(getApplicationContext());
		backFadeView.setImageResource(R.drawable.mountains_back);

		Drawable backDrawable = backView.getDrawable();
		backDrawable.mutate();
		backDrawable.setColorFilter(0xFF010235, PorterDuff.Mode.MULTIPLY);

		// Same scaling for the back layer; with a factor of 3 this gives 357x654 in portrait and
		// 867x339 in landscape.
		if (orientation == ORIENTATION_PORTRAIT) {
			defaultWidth = 119;
			defaultHeight = 218;
			factor = screenWidth / (float) 360;
			defaultWidth = Math.round(defaultWidth * factor);
			defaultHeight = Math.round(defaultHeight * factor);
		}
		else {
			defaultWidth = 289;
			defaultHeight = 113;
			factor = screenWidth / 640f;
			defaultWidth = Math.round(defaultWidth * factor);
			defaultHeight = Math.round(defaultHeight * factor);
		}

		backFadeView.setLayoutParams(new ViewGroup.LayoutParams(defaultWidth, defaultHeight));
		// Both back copies sit in the bottom-left corner.
		backFadeView.setX(0);
		backFadeView.setY(screenHeight - defaultHeight);
		backFadeView.setAlpha(0f);

		backView.setLayoutParams(new ViewGroup.LayoutParams(defaultWidth, defaultHeight));
		backView.setX(0);
		backView.setY(screenHeight - defaultHeight);
		backView.setAlpha(0f);

		sunView = new ImageView(getApplicationContext());
		sunView.setImageResource(R.drawable.soleil);
		sunView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The sun waits off screen until sunsetFrame starts its slide.
		placeFarAway(sunView);

		// Later children draw on top: sky, sun, back mountains, stars, clouds, then front
		// mountains, so stars and clouds pass between the two ranges.
		animationContainer.addView(skyView);
		animationContainer.addView(sunView);

		animationContainer.addView(backView);
		animationContainer.addView(backFadeView);

		stars = new ArrayList<ImageView>();
		addImages(stars, 30, R.drawable.etoile, null, animationContainer);

		clouds = new ArrayList<ImageView>();
		// Alternates the two cloud images, so clouds sent one after another differ.
		for (int i = 0; i < 5; i++) {
			addImages(clouds, 1, R.drawable.mountain_cloud2, null, animationContainer);
			addImages(clouds, 1, R.drawable.mountain_cloud3, null, animationContainer);
		}

		animationContainer.addView(frontView);
		animationContainer.addView(frontFadeView);
	}

	@Override
	public void onRemainingTick(long remaining) {
		super.onRemainingTick(remaining);
		// Tests the remainingDuration field rather than the remaining argument, and cancels every
		// scenery animation only when that field equals exactly 15.
		if (remainingDuration == 15l) {
			scenery.cancelAll();
		}
	}

	@Override
	public void onItemClick(View v, int animatorType) {
		// Views return to a pool chosen by comparing their id with the drawable ids given to
		// addImages. Other ids return early, so list is never null when used, and animatorType is
		// not read.
		super.onItemClick(v, animatorType);
		ArrayList<ImageView> list = null;
		switch (v.getId()) {
			case R.drawable.etoile:
				list = stars;
				break;
			case R.drawable.mountain_cloud2:
			case R.drawable.mountain_cloud3:
				list = clouds;
				break;
			default:
				return;
		}

		list.add((ImageView) v);
		placeFarAway(v);
	}

	@Override
	public void stopTimers() {
		super.stopTimers();

		frameHandler.removeCallbacks(frameRunnable);
		cloudHandler.removeCallbacks(cloudRunnable);
	}

	@Override
	public void setDarkColors() {
		brightTextColor = 0xFFADFFE9;
		dimTextColor = 0xFF0C1F33;
	}

	@Override
	public void updateAlarmProgress() {
		super.updateAlarmProgress();

		// The container colour moves from transparent to 0xFF0F0E1F over toScaledMillis(600f), the
		// tinted mountains fade in over half that, and the star loop starts with a rising alpha.
		if (elapsedMinutes == startFrame) {
			ObjectAnimator oa = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(),
					Color.TRANSPARENT, 0xFF0F0E1F);
			oa.setDuration(toScaledMillis(dawnFrame * 60f));
			scenery.addAnimator(oa, 0);
			oa.start();

			oa = ObjectAnimator.ofFloat(frontView, "alpha", 0f, 1f);
			oa.setInterpolator(new AccelerateInterpolator());
			oa.setDuration(toScaledMillis(dawnFrame * 60f / 2f));
			scenery.addAnimator(oa, 0);
			oa.start();

			oa = ObjectAnimator.ofFloat(backView, "alpha", 0f, 1f);
			oa.setInterpolator(new AccelerateInterpolator());
			oa.setDuration(toScaledMillis(dawnFrame * 60f / 2f));
			scenery.addAnimator(oa, 0);
			oa.start();

			starAlphaStep = .01f;
			frameHandler.removeCallbacks(frameRunnable);
			frameHandler.postDelayed(frameRunnable, 1l);
		}

		if (elapsedMinutes == skyFadeFrame) {
			ObjectAnimator oa = ObjectAnimator.ofFloat(skyView, "alpha", 0f, 1f);
			// The sky fade-in lasts (18 - 10) * 60 = 480 before scaling, in the same call as the
			// dawnFrame block.
			oa.setDuration(toScaledMillis((skyFadeEndFrame - skyFadeFrame) * 60f));
			oa.setInterpolator(new AccelerateInterpolator());
			scenery.addAnimator(oa, 0);
			oa.start();
		}

		if (elapsedMinutes == dawnFrame) {
			ObjectAnimator oa = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(),
					0xFF0F0E1F, 0xFF00678D);
			oa.setDuration(toScaledMillis((nightFrame - dawnFrame) * 60f));
			scenery.addAnimator(oa, 0);
			oa.start();

			// From here on, sendStar lowers the star alpha on every tick.
			starAlphaStep = -.02f;

			oa = ObjectAnimator.ofFloat(frontFadeView, "alpha", 0f, 1f);
			oa.setInterpolator(new AccelerateInterpolator());
			// The untinted copies fade in over the tinted ones across (22 - 10) * 60 = 720 before
			// scaling.
			oa.setDuration(toScaledMillis((nightFrame - dawnFrame) * 60f));
			scenery.addAnimator(oa, 0);
			oa.start();

			oa = ObjectAnimator.ofFloat(backFadeView, "alpha", 0f, 1f);
			oa.setInterpolator(new AccelerateInterpolator());
			oa.setDuration(toScaledMillis((nightFrame - dawnFrame) * 60f));
			scenery.addAnimator(oa, 0);
			oa.start();
		}

		if (elapsedMinutes == skyFadeEndFrame) {
			ObjectAnimator oa = ObjectAnimator.ofFloat(skyView, "alpha", 1f, 0f);
			oa.setDuration(toScaledMillis((finalFrame - skyFadeEndFrame) * 60f));
			scenery.addAnimator(oa, 0);
			oa.start();
		}

		if (elapsedMinutes == twilightFrame) {
			// Clouds run from twilightFrame (11) to nightFrame (22), and the 1 ms post starts them
			// almost at once.
			cloudHandler.removeCallbacks(cloudRunnable);
			cloudHandler.postDelayed(cloudRunnable, 1l);
		}

		if (elapsedMinutes == nightFrame) {
			cloudHandler.removeCallbacks(cloudRunnable);
		}

		if (elapsedMinutes == finalFrame) {
			// Runs in the same call that stops the clouds, since both marks are 22; its length is
			// taken from (nightFrame - twilightFrame) * 60 = 660.
			ObjectAnimator oa = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(),
					0xFF00678D, 0xFF69D7FF);
			oa.setDuration(toScaledMillis((nightFrame - twilightFrame) * 60f));
			scenery.addAnimator(oa, 0);
			oa.start();
		}

		if (elapsedMinutes == sunsetFrame) {
			// The sun slides over (28 - 17) * 60 = 660 before scaling, with alpha 1.
			scenery.animate(sunView, toScaledMillis((sunsetEndFrame - sunsetFrame) * 60f), 1f,
					AnimationController.TYPE_SLIDE, 0);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		beforeAlarmSound = "before_alarm_forest.mp3";

		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_mountain_gradient);
	}

	@Override
	public void onDestroy() {
		// Only stars and clouds that are back in their pools are cleared, before both handlers and
		// runnables are dropped.
		clearImage(skyView);
		skyView = null;

		clearImage(frontView);
		frontView = null;

		clearImage(frontFadeView);
		frontFadeView = null;

		clearImage(backView);
		backView = null;

		clearImage(backFadeView);
		backFadeView = null;

		if (stars != null) {
			while (!stars.isEmpty()) {
				ImageView v = stars.get(0);
				clearImage(v);
				stars.remove(0);
			}
			stars.clear();
		}
		stars = null;

		if (clouds != null) {
			while (!clouds.isEmpty()) {
				ImageView v = clouds.get(0);
				clearImage(v);
				clouds.remove(0);
			}
			clouds.clear();
		}
		clouds = null;

		clearImage(sunView);
		sunView = null;

		frameHandler = null;
		frameRunnable = null;

		cloudHandler = null;
		cloudRunnable = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Neither loop is posted again until updateAlarmProgress reaches startFrame or
		// twilightFrame.
		frameHandler.removeCallbacks(frameRunnable);
		cloudHandler.removeCallbacks(cloudRunnable);
	}
}
