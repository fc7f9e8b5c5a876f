/*
 * Plays a night-to-daybreak seaside scene on the alarm screen built by ImageRowBuilder.
 * createScenery adds these views to animationContainer: two water layers at the bottom, a sun
 * placed out of view, a star queue and a queue of sixty clouds. updateAlarmProgress compares
 * elapsedMinutes with the stage fields. At each matching minute it chains a background colour
 * animation, fades in a water layer, starts or stops the star and cloud loops, or slides the sun
 * in. The two Handler loops take views from the head of their queue, onItemClick puts finished
 * views back at the tail, and stopTimers and onPause remove both loops.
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
import com.ralsania.glimmer.framework.alarm.ImageRowBuilder;
import com.ralsania.glimmer.framework.animation.AnimationController;

import java.util.ArrayList;

public class alarmNatureActivity extends ImageRowBuilder {

	private ImageView waterFront;
	private ImageView waterBack;
	private ArrayList<ImageView> stars;
	private ArrayList<ImageView> clouds;
	private ImageView sun;
	
	/**
	 * Stage minutes, compared with elapsedMinutes in updateAlarmProgress; animation spans there
	 * are built from their differences, for example (fourthStage - secondStage) * 60 = 420 for the
	 * back water fade.
	 */
	private long initialStage = 1;
	private long secondStage = 13;
	private long thirdStage = 15;
	private long fourthStage = 20;
	private long sunStage = 17;
	private long sunEndStage = 28;

	/**
	 * Star loop: every post site removes pending callbacks first, so at most one star callback
	 * waits on starHandler. The loop repeats every toScaledMillis(2), whatever sendStar returns,
	 * until stopTimers or onPause removes it.
	 */
	private Handler starHandler = new Handler();
	private Runnable starRunnable = new Runnable() {
		public void run() {
			starHandler.removeCallbacks(starRunnable);
			sendStar();
			starHandler.postDelayed(starRunnable, toScaledMillis((float) 2));
		};
	};

	/**
	 * Alpha for the next star; starAlphaStep is +0.01 while stars brighten and becomes -0.02 at
	 * secondStage. From 0, about 100 rising steps reach 1; from 1, about 50 falling steps bring it
	 * to 0 or below.
	 */
	private float starAlpha = 0;
	private float starAlphaStep = 0.01f;
	
	/**
	 * Cloud loop, started at secondStage and removed at fourthStage; like the star loop it clears
	 * its own pending callback before reposting.
	 */
	private Handler cloudHandler = new Handler();
	private Runnable cloudRunnable = new Runnable() {
		public void run() {
			sendCloud();
			cloudHandler.removeCallbacks(cloudRunnable);
			// clouds come more slowly as the sunrise progresses
			long time = 60*(elapsedMinutes-thirdStage)/(fourthStage-thirdStage);
			long delay = time < 50 ? 0 : time-50;
			cloudHandler.postDelayed(cloudRunnable, toScaledMillis(1.8f+delay));
		};

	};

	/**
	 * Alpha for the next cloud; it rises by 0.01 per cloud sent until it reaches 1 and is never
	 * lowered.
	 */
	private float cloudAlpha = 0;
	
	/**
	 * Takes the head star and moves starAlpha one step toward 1 while rising, or toward 0 while
	 * falling. Returns false without animating once starAlpha is 0 or below, but the star has already left
	 * the queue.
	 */
	private boolean sendStar() {

		// The size > 1 test leaves the final star in the queue; with one or no star nothing
		// changes and true is returned.
		if (stars.size() > 1) {
			ImageView view = stars.get(0);
			stars.remove(0);

			if (starAlpha < 1.0f && starAlphaStep > 0) {
				starAlpha += starAlphaStep;
			}
			if (starAlpha > 0.0f && starAlphaStep < 0) {
				starAlpha += starAlphaStep;
			}
			if (starAlpha <= 0){
				return false;
			}
			
			scenery.animate(view, toScaledMillis(60), starAlpha, AnimationController.TYPE_EDGE, 0);
		}
		return true;
	}
	
	private void sendCloud() {
		// Same queue rule as sendStar: the final cloud is not taken. Each cloud flies for
		// toScaledMillis(300), five times a star's span.
		if (clouds.size() > 1) {
			ImageView view = clouds.get(0);
			clouds.remove(0);
			
			if (cloudAlpha < 1.0f){
				cloudAlpha += 0.01f;
			}

			scenery.animate(view, toScaledMillis(300), cloudAlpha, AnimationController.TYPE_FLY, 0);			
		}
	}
	@Override
	public void createScenery() {
		super.createScenery();

		waterFront = new ImageView(getApplicationContext());
		waterBack = new ImageView(getApplicationContext());
		
		// Landscape screens use the wide water image; portrait and square screens use the tall
		// one.
		if (screenHeight < screenWidth){
			waterFront.setImageResource(R.drawable.eau_paysage);
			waterBack.setImageResource(R.drawable.eau_paysage);
		}
		else{
			waterFront.setImageResource(R.drawable.eau_portrait);
			waterBack.setImageResource(R.drawable.eau_portrait);			
		}
		
		Drawable frontDrawable = waterFront.getDrawable();
		// mutate gives the front drawable its own state, so the multiply filter tints waterFront
		// alone and not waterBack, which is loaded from the same resource.
		frontDrawable.mutate();
		frontDrawable.setColorFilter(0xFF010235, PorterDuff.Mode.MULTIPLY);
		
		// Scales the water to full screen width while keeping the image's aspect ratio. For
		// example, a 1000 by 400 image on a 1080-wide screen gets height 432; both layers are then
		// pinned to the bottom edge and start invisible.
		int imageHeight = (int) (screenWidth*waterBack.getDrawable().getIntrinsicHeight()/waterBack.getDrawable().getIntrinsicWidth());

		waterBack.setLayoutParams(new ViewGroup.LayoutParams((int) screenWidth, imageHeight));
		waterBack.setY(screenHeight - imageHeight);
		waterBack.setAlpha(0);
		
		waterFront.setLayoutParams(new ViewGroup.LayoutParams((int) screenWidth, imageHeight));
		waterFront.setY(screenHeight - imageHeight);
		waterFront.setAlpha(0);

		sun = new ImageView(getApplicationContext());
		sun.setImageResource(R.drawable.soleil);
		sun.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The sun starts out of view and only comes in when updateAlarmProgress slides it at
		// sunStage.
		placeFarAway(sun);
		
		animationContainer.addView(sun);

		stars = new ArrayList<ImageView>();
		addImages(stars, 30, R.drawable.etoile, null, animationContainer);
		
		clouds = new ArrayList<ImageView>();
		// Twenty passes, each asking for one of each cloud drawable, so the queue cycles through
		// the three images in order.
		for (int index = 0; index < 60; index+=3){
			addImages(clouds, 1, R.drawable.cloud1, null, animationContainer);
			addImages(clouds, 1, R.drawable.cloud2, null, animationContainer);
			addImages(clouds, 1, R.drawable.cloud3, null, animationContainer);
		}
				
		// The water layers are added last, so they draw above views added to the container
		// earlier, with waterBack on top of waterFront.
		animationContainer.addView(waterFront);
		animationContainer.addView(waterBack);
	}
	
	@Override
	public void onRemainingTick(long minutesRemaining) {
		super.onRemainingTick(minutesRemaining);
		
		// When the inherited remainingDuration field equals 15, scenery.cancelAll is called.
		if (remainingDuration == 15 ){
			scenery.cancelAll();
		}
	}
	
	@Override
	public void onItemClick(View view, int animatorType) {
		super.onItemClick(view, animatorType);
		// View ids are compared with drawable resource ids. A star or cloud whose animation ended goes back to
		// the end of its queue and is reset with placeFarAway. Other views return before that
		// call.
		switch (view.getId()) {
			case R.drawable.cloud1:
			case R.drawable.cloud2:
			case R.drawable.cloud3:
				clouds.add((ImageView) view);
				break;
			case R.drawable.etoile:
				stars.add((ImageView) view);
				break;
			default:
				return;
		}
		placeFarAway(view);
	}
	
	@Override
	public void stopTimers() {
		super.stopTimers();
		// Removes both loops after the base timers stop; otherwise they would keep reposting.
		starHandler.removeCallbacks(starRunnable);
		cloudHandler.removeCallbacks(cloudRunnable);
	}
	
	@Override
	public void setDarkColors() {
		dimTextColor = 0xFF0C1F33;
		brightTextColor = 0xFF95D3E7;
	}
	
	
	@Override
	public void updateAlarmProgress() {
		super.updateAlarmProgress();
		// Stage one animates the background from transparent over toScaledMillis(780) and fades in
		// the front water over half that, 390, with acceleration. It also starts the stars
		// brightening. Each background animator starts from the colour the previous stage ended
		// on, so the stages chain without a jump.
		if (elapsedMinutes == initialStage){
			ObjectAnimator animator = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(), Color.TRANSPARENT, 0xFF000625);
			animator.setDuration(toScaledMillis((float) secondStage*60/1));
			scenery.addAnimator(animator, 0);
			animator.start();
			
			ObjectAnimator waterAnimator = ObjectAnimator.ofFloat(waterFront, "alpha", 0, 1);
			waterAnimator.setInterpolator(new AccelerateInterpolator());
			waterAnimator.setDuration(toScaledMillis((float) secondStage*60/2));
			scenery.addAnimator(waterAnimator, 0);
			waterAnimator.start();

			starAlphaStep = 0.01f;
			starHandler.removeCallbacks(starRunnable);
			// A delay of 1 starts the loop almost at once; removing first keeps a repeat of this
			// branch from queuing a second loop.
			starHandler.postDelayed(starRunnable, 1);
		}
		if (elapsedMinutes == secondStage){
			ObjectAnimator animator = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(), 0xFF000625, 0xFF282B3D);
			animator.setDuration(toScaledMillis((float) (thirdStage-secondStage)*60/1));
			scenery.addAnimator(animator, 0);
			animator.start();
			
			// From here each star sent is dimmer than the one before.
			starAlphaStep = -0.02f;

			cloudHandler.removeCallbacks(cloudRunnable);
			cloudHandler.postDelayed(cloudRunnable, 1);
			
			// The back water fades in over (20 - 13) * 60 = 420, running until fourthStage.
			ObjectAnimator waterAnimator = ObjectAnimator.ofFloat(waterBack, "alpha", 0, 1);
			waterAnimator.setInterpolator(new AccelerateInterpolator());
			waterAnimator.setDuration(toScaledMillis((float) (fourthStage-secondStage)*60/1));
			scenery.addAnimator(waterAnimator, 0);
			waterAnimator.start();
		}
		if (elapsedMinutes == thirdStage){
			ObjectAnimator animator = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(), 0xFF282B3D, 0xFF00678D);
			animator.setDuration(toScaledMillis((float) (fourthStage-thirdStage)*60/1));
			scenery.addAnimator(animator, 0);
			animator.start();
		}
		if (elapsedMinutes == fourthStage){
			// No more clouds are sent from fourthStage on.
			cloudHandler.removeCallbacks(cloudRunnable);
			ObjectAnimator animator = ObjectAnimator.ofObject(animationContainer, "backgroundColor", new ArgbEvaluator(), 0xFF00678D, 0xFF69D7FF);
			// Reuses the (fourthStage - thirdStage) * 60 = 300 span of the previous stage.
			animator.setDuration(toScaledMillis((float) (fourthStage-thirdStage)*60/1));
			scenery.addAnimator(animator, 0);
			animator.start();
		}
		if (elapsedMinutes == sunStage){
			// The sun slides for (28 - 17) * 60 = 660, running on past fourthStage.
			scenery.animate(sun, toScaledMillis((float) (sunEndStage-sunStage)*60/1), 1, AnimationController.TYPE_SLIDE, 0);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// beforeAlarmSound and backgroundBitmap are inherited fields that this theme fills in
		// after super.onCreate.
		beforeAlarmSound = "before_alarm_ocean.mp3";
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_nature_gradient);		
	}
	
	@Override
	public void onDestroy() {
		// Releases every scenery image and drops the references before super.onDestroy runs.
		clearImage(waterFront);
		waterFront = null;
		
		clearImage(waterBack);
		waterBack = null;
		
		if (stars != null){
			// Clears and removes the head star until the list is empty; the clouds are handled the
			// same way below.
			while (!stars.isEmpty()){
				clearImage(stars.get(0));
				stars.remove(0);
			}
			stars.clear();
		}
		stars = null;
		
		if (clouds != null){
			while (!clouds.isEmpty()){
				clearImage(clouds.get(0));
				clouds.remove(0);
			}
			clouds.clear();
		}
		clouds = null;
		
		clearImage(sun);
		sun = null;

		starHandler = null;
		starRunnable = null;

		cloudHandler = null;
		cloudRunnable = null;

		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops both loops; only updateAlarmProgress reaching initialStage (stars) or secondStage
		// (clouds) starts them again.
		starHandler.removeCallbacks(starRunnable);
		cloudHandler.removeCallbacks(cloudRunnable);
	}
}
