/*
 * Runs the glimmer alarm theme on top of ImageRowBuilder. A handler loop drops glimmer images from
 * a pool at rising opacity. On every progress update the loop's delay shrinks by 20 percent, down
 * to a floor. onItemClick returns finished glimmers to the pool, and fixed minutes trigger
 * background colour and image fades.
 */
package com.ralsania.glimmer.display.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

public class alarmGlimmerActivity extends ImageRowBuilder {

	private ArrayList<ImageView> glimmers;
	private Handler glimmerHandler = new Handler();
	private Runnable glimmerTask = new Runnable() {

		@Override
		public void run() {

			glimmerHandler.removeCallbacks(glimmerTask);

			dropGlimmer();

			// The delay passed to toScaledMillis is spawnInterval * 60, so a smaller spawnInterval
			// means faster drops.
			glimmerHandler.postDelayed(glimmerTask, toScaledMillis(spawnInterval * 60));
		}
	};

	/**
	 * This starts at 1, but bindViews sets it to 2 before the loop begins at minute 1.
	 */
	private float spawnInterval = 1;
	private float glimmerAlpha = 0;
	private float alphaStep = 0.01f;

	private ImageView background;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		beforeAlarmSound = "before_alarm_farm.mp3";

		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_glimmer_gradient);

	}

	private void dropGlimmer() {

		if (glimmers.size() >= 1) {

			ImageView im = glimmers.get(0);

			// Opacity rises by 0.01 per drop until it reaches 1, so the first glimmer falls at
			// 0.01 and later ones grow more visible.
			if (glimmerAlpha < 1 && alphaStep > 0) {
				glimmerAlpha += alphaStep;
			}

			// A glimmer is only taken from the pool when its opacity is non-zero. When the pool is
			// empty, nothing happens on that tick.
			if (glimmerAlpha == 0) {
				return;
			}

			glimmers.remove(0);

			scenery.animate(im, toScaledMillis(100), glimmerAlpha, AnimationController.TYPE_DROP, 0);
		}
	}

	@Override
	public void createScenery() {
		super.createScenery();

		background = new ImageView(getApplicationContext());
		background.setBackgroundResource(R.drawable.glimmer_alarm);
		background.setLayoutParams(new ViewGroup.LayoutParams((int) screenWidth, (int) screenHeight));
		background.setAlpha(0f);

		animationContainer.addView(background);

		// setup glimmers		
		glimmers = new ArrayList<ImageView>();
		addImages(glimmers, 40, R.drawable.glimmer, null, animationContainer);
	}
	
	@Override
	public void onItemClick(View view, int animatorType) {
		
		super.onItemClick(view, animatorType);
		
		// A glimmer whose animation has ended is recognised by its drawable id and returned to the
		// pool, then moved out of sight.
		if(view.getId() == R.drawable.glimmer){
			glimmers.add((ImageView) view);
			placeFarAway(view);
			
		}

	}
	
	@Override
	public void stopTimers() {
		super.stopTimers();

		glimmerHandler.removeCallbacks(glimmerTask);
	}

	@Override
	public void bindViews() {
		super.bindViews();

		spawnInterval = 2;
	}

	@Override
	public void onDestroy() {

		releaseViewTree(background);

		background = null;

		if (glimmers != null) {
			while (!glimmers.isEmpty()) {
				releaseViewTree(glimmers.get(0));
				glimmers.remove(0);
			}
			// The loop has already emptied the pool, so clear is only a final step before the
			// field is set to null.
			glimmers.clear();
		}

		glimmers = null;
				
		glimmerHandler = null;
		glimmerTask = null;
		
		super.onDestroy();
	}

	@Override
	public void onPause() {

		super.onPause();
		glimmerHandler.removeCallbacks(glimmerTask);
	}

	

	@Override
	public void setDarkColors() {
		dimTextColor = 0xFF00312A;
		brightTextColor = 0xFF36C1B2;
	}

	@Override
	public void updateAlarmProgress() {

		super.updateAlarmProgress();

		// Minute 1 starts the drop loop after 1 ms.
		if (elapsedMinutes == 1) {
			glimmerHandler.removeCallbacks(glimmerTask);
			glimmerHandler.postDelayed(glimmerTask, 1);
		}
		if (elapsedMinutes == 3) {

			// No interpolator is set here, so this fade uses the animator's default.
			ObjectAnimator fadein = ObjectAnimator.ofObject(mainContainer, "backgroundColor", new ArgbEvaluator(),
					Color.BLACK, 0xFF00111E);
			fadein.setDuration(toScaledMillis(600));
			scenery.addAnimator(fadein, 0);
			fadein.start();
		}

		if (elapsedMinutes == 5) {

			ObjectAnimator fadein = ObjectAnimator.ofFloat(background, "alpha", 0f, 1f);
			fadein.setInterpolator(new AccelerateInterpolator());
			fadein.setDuration(toScaledMillis(1080));
			scenery.addAnimator(fadein, 0);
			fadein.start();

		}

		// accelerate
		spawnInterval -= (spawnInterval * 20) / 100;
		if (spawnInterval < 0.02f) {
			spawnInterval = 0.02f;
		}
	}
	
	@Override
	public void resetClockColors() {
		super.resetClockColors();
		
		// The base method is called first, and then the animation duration is set to 13 minutes.
		setAnimationDurationMinutes(13);
	}
	

}
