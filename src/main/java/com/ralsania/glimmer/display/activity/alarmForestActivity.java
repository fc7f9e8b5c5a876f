/*
 * Runs the forest alarm theme on top of ImageRowBuilder, building up a layered scene as the alarm
 * minutes pass. Two handler loops run the animated parts. One moves a butterfly with a small state
 * machine that ticks every 100 ms. The other releases gnats from a pool at a rate that speeds up,
 * and onItemClick returns them to the pool. updateAlarmProgress starts both loops and the fades at
 * fixed minutes. onPause and stopTimers cancel the posted tasks.
 */
package com.ralsania.glimmer.display.activity;

import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.animation.AnimationController;
import com.ralsania.glimmer.framework.alarm.ImageRowBuilder;

import java.util.ArrayList;
import java.util.Random;

public class alarmForestActivity extends ImageRowBuilder {

	private ImageView forestBackground;
	private ImageView forestLayer;
	private ImageView treeView;

	private ImageView butterflyView;
	private Drawable butterflyFrameA;
	private Drawable butterflyFrameB;
	/**
	 * The random source is created in onCreate and is shared by the butterfly's start height,
	 * steps and pauses.
	 */
	Random random;
	private ArrayList<ImageView> gnats;

	int frameCount = 0;
	int nextFlyFrame = 0;
	/**
	 * Butterfly states: 0 places it just off the left edge, 1 flies it right, 3 picks a pause, and
	 * 4 waits out the pause before going back to 0.
	 */
	int butterflyState = 0;
	private Handler butterflyHandler = new Handler();
	private Runnable butterflyTask = new Runnable() {

		@Override
		public void run() {

			// Any pending post is removed before this task reposts itself, so only one loop runs.
			// It reschedules before doing its work, so the loop keeps going each tick.
			butterflyHandler.removeCallbacks(butterflyTask);
			butterflyHandler.postDelayed(butterflyTask, 100);

			if (butterflyState == 0) // offscreen
			{
				butterflyView.setX(-10 - butterflyView.getWidth());
				// The start height is random within the top half of the screen.
				butterflyView.setY(random.nextFloat() * (screenHeight / 2));
				butterflyState = 1;
			} else if (butterflyState == 1) {
				if (butterflyView.getX() > screenWidth + 10) {
					butterflyState = 3;
				} else {
					// Each tick moves the butterfly 5 to 15 px to the right and jitters it
					// vertically by -75 to +75 px.
					butterflyView.setX(butterflyView.getX() + random.nextFloat() * 10f + 5f);
					float vary = random.nextFloat() * 150 - 75;
					float currentY = butterflyView.getY();
					float moved = currentY + vary;
					if (moved > (screenHeight / 2)) {
						// A step that would go below the half-screen line is reflected instead.
						// For example, from y 500 with a half-height of 540 and a jitter of +60,
						// it moves to 440 rather than 560.
						butterflyView.setY(currentY - vary);
					} else {
						butterflyView.setY(moved);
					}
					// The two wing frames alternate on even and odd ticks.
					if (frameCount % 2 == 0)
						butterflyView.setImageDrawable(butterflyFrameA);
					else
						butterflyView.setImageDrawable(butterflyFrameB);
				}
			} else if (butterflyState == 3) {
				// The pause is 120 to 219 ticks, since the cast gives 0 to 99. At 100 ms per tick
				// that is about 12 to 22 seconds.
				nextFlyFrame = frameCount + 20 + (int) (random.nextFloat() * 100) + 100;
				butterflyState = 4;
			} else if (butterflyState == 4) {
				if (frameCount >= nextFlyFrame) {
					butterflyState = 0;
				}
			}

			frameCount++;
		}
	};

	float gnatInterval = 40;
	private Handler gnatHandler = new Handler();
	private Runnable gnatTask = new Runnable() {

		@Override
		public void run() {

			gnatHandler.removeCallbacks(gnatTask);

			// The interval drops by one on each run until it reaches 5, so gnats come faster over
			// time.
			if (gnatInterval > 5) {
				gnatInterval -= 1;
			}

			gnatHandler.postDelayed(gnatTask, toScaledMillis(gnatInterval));

			releaseGnat();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		timeSeparator = ":";
		beforeAlarmSound = "before_alarm_forest.mp3";

		random = new Random();
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_forest_gradient);
	}

	private boolean releaseGnat() {

		// At least one gnat always stays in the pool. The oldest one is taken out and animated
		// with TYPE_SHRINK.
		if (gnats.size() > 1) 
		{
			ImageView im = gnats.get(0);
			gnats.remove(0);
			scenery.animate(im, 4000, 1, AnimationController.TYPE_SHRINK, 0);
		}

		return true;
	}

	@Override
	public void createScenery() {
		super.createScenery();

		Drawable background = getResources().getDrawable(R.drawable.forest);
		// mutate keeps the colour filter on this drawable from changing other users of the same
		// forest resource. forestLayer below loads it again without the filter.
		background.mutate();
		background.setColorFilter(0xFF2B2C75, PorterDuff.Mode.MULTIPLY);

		forestBackground = new ImageView(getApplicationContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			forestBackground.setBackground(background);
		} else {
			forestBackground.setBackgroundDrawable(background);
		}
		forestBackground.setLayoutParams(new ViewGroup.LayoutParams((int) screenWidth, (int) screenHeight));
		forestBackground.setAlpha(0f);

		forestLayer = new ImageView(getApplicationContext());
		forestLayer.setBackgroundResource(R.drawable.forest);
		forestLayer.setLayoutParams(new ViewGroup.LayoutParams((int) screenWidth, (int) screenHeight));
		forestLayer.setAlpha(0f);

		treeView = new ImageView(getApplicationContext());
		treeView.setImageResource(R.drawable.sapin);
		treeView.setAlpha(0f);
		treeView.setLayoutParams(new ViewGroup.LayoutParams(507, 275));
		treeView.setX(0);
		treeView.setY(0);

		butterflyFrameA = getResources().getDrawable(R.drawable.butterfly1);
		butterflyFrameB = getResources().getDrawable(R.drawable.butterfly2);

		butterflyView = new ImageView(getApplicationContext());
		butterflyView.setLayoutParams(new ViewGroup.LayoutParams(124, 149));
		butterflyView.setImageDrawable(butterflyFrameA);
		butterflyView.setX(-1000);
		butterflyView.setY(0);

		// The order of addView sets the stacking: the tinted forest, the plain forest, the gnats,
		// the butterfly, and the tree on top.
		animationContainer.addView(forestBackground);
		animationContainer.addView(forestLayer);

		// add gnats
		gnats = new ArrayList<ImageView>();
		addImages(gnats, 30, R.drawable.gnat, null, animationContainer);
		
		// add layers
		animationContainer.addView(butterflyView);
		animationContainer.addView(treeView);			
	}
	
	@Override
	public void onItemClick(View view, int animatorType) {
		
		super.onItemClick(view, animatorType);
		
		// Gnats are recognised by a view id equal to their drawable resource id.
		if(view.getId() == R.drawable.gnat){
			// A gnat whose animation ended rejoins the pool so it can be released again.
			gnats.add((ImageView) view);
			placeFarAway(view);
			
		}

	}
	
	@Override
	public void stopTimers() {
		super.stopTimers();

		gnatHandler.removeCallbacks(gnatTask);
	}

	@Override
	public void bindViews() {
		super.bindViews();
	}

	@Override
	public void onDestroy() {

		releaseViewTree(forestBackground);

		forestBackground = null;

		releaseViewTree(forestLayer);
		forestLayer = null;

		releaseViewTree(treeView);
		treeView = null;

		releaseViewTree(butterflyView);
		butterflyView = null;

		butterflyFrameA = null;
		butterflyFrameB = null;

		if (gnats != null) {
			// Each pooled gnat is released before it is dropped from the list. Gnats that are
			// still animating are no longer in the pool.
			while (!gnats.isEmpty()) {
				releaseViewTree(gnats.get(0));
				gnats.remove(0);
			}
			gnats.clear();
		}

		gnats = null;

		random = null;

		gnatHandler = null;
		gnatTask = null;
		
		super.onDestroy();
	}

	@Override
	public void onPause() {

		super.onPause();

		// Both loops are cancelled here, while stopTimers cancels only the gnat loop.
		gnatHandler.removeCallbacks(gnatTask);
		butterflyHandler.removeCallbacks(butterflyTask);
	}

	

	@Override
	public void setDarkColors() {
		dimTextColor = 0xFF301C05;
		brightTextColor = 0xFFFF6D00;
	}

	@Override
	public void updateAlarmProgress() {

		super.updateAlarmProgress();

		// Minute 1 fades in the tinted forest.
		if (elapsedMinutes == 1) {
			ObjectAnimator fadein = ObjectAnimator.ofFloat(forestBackground, "alpha", 0f, 1f);
			fadein.setInterpolator(new LinearInterpolator());
			fadein.setDuration(toScaledMillis(900));
			scenery.addAnimator(fadein, 0);
			fadein.start();
		}

		// Minute 15 starts the gnat loop almost at once and fades in the untinted forest over the
		// tinted one.
		if (elapsedMinutes == 15) {
			gnatHandler.removeCallbacks(gnatTask);
			gnatHandler.postDelayed(gnatTask, 1);

			ObjectAnimator fadein = ObjectAnimator.ofFloat(forestLayer, "alpha", 0f, 1f);
			fadein.setInterpolator(new LinearInterpolator());
			fadein.setDuration(toScaledMillis(900));
			scenery.addAnimator(fadein, 0);
			fadein.start();
		}

		// Minute 16 fades in the tree and the butterfly and starts the tree's sway.
		if (elapsedMinutes == 16) {

			ObjectAnimator fadeinTree = ObjectAnimator.ofFloat(treeView, "alpha", 0f, 1f);
			fadeinTree.setInterpolator(new LinearInterpolator());
			fadeinTree.setDuration(toScaledMillis(720));
			scenery.addAnimator(fadeinTree, 0);
			fadeinTree.start();

			ObjectAnimator fadein = ObjectAnimator.ofFloat(butterflyView, "alpha", 0f, 1f);
			fadein.setInterpolator(new LinearInterpolator());
			fadein.setDuration(toScaledMillis(720));
			scenery.addAnimator(fadein, 0);
			fadein.start();

			scenery.animate(treeView, 10000, 1, AnimationController.TYPE_SWAY, 0);
		}

		// The butterfly loop starts at minute 20, in state 0, so its first tick places it off the
		// left edge.
		if (elapsedMinutes == 20) {
			butterflyHandler.removeCallbacks(butterflyTask);
			butterflyHandler.postDelayed(butterflyTask, 100);
		}

		if (elapsedMinutes == 21) {

			// Minute 21 jumps straight to the fastest gnat rate instead of waiting for the
			// countdown.
			gnatInterval = 5;
		}

	}

}
