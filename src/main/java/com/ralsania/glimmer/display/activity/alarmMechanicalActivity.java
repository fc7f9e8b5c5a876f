/*
 * Animates balls rolling down a fixed course: createScenery fills a pool of ball views, and a
 * Handler loop takes one ball per tick and sends it through animated legs 0 to 8. Leg 9 then
 * returns the ball to the pool. Positions and sizes are given in a 1080x1920 reference layout, and
 * the toScreen and scale helpers map them to the screen; in landscape they centre a 9:16 column.
 * updateAlarmProgress starts the loop and two fades at set elapsed minutes, and shortens the tick
 * interval on every call. stopTimers, onPause and onDestroy remove the pending tick.
 */
package com.ralsania.glimmer.display.activity;

import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.ralsania.glimmer.R;
import com.ralsania.glimmer.framework.animation.AnimationParams;
import com.ralsania.glimmer.framework.alarm.ImageRowBuilder;

import java.util.ArrayList;

public class alarmMechanicalActivity extends ImageRowBuilder {

	private ImageView topView;
	/**
	 * Pool of idle balls. releaseBall takes from the front and leg 9 of animateBall appends to the
	 * end, so balls in flight are not in this list.
	 */
	private ArrayList<ImageView> balls;
	private ImageView backgroundView;
	private ImageView fondView;
	private ImageView buttonView;
	private ImageView pipeView;

	/**
	 * Bound to the Looper of the thread that constructs the activity.
	 */
	private Handler animHandler = new Handler();

	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			// Removing any pending copy first keeps a single tick chain, even when
			// updateAlarmProgress has also posted the runnable.
			animHandler.removeCallbacks(tickRunnable);
			releaseBall();
			// tickDelay is read at each repost, so a shortened interval takes effect from the next
			// tick on.
			animHandler.postDelayed(tickRunnable, tickDelay);
		}
	};

	/**
	 * Milliseconds between releases. It starts at 10000, is cut by 13% per updateAlarmProgress
	 * call down to 300, and bindViews sets it back to 10000.
	 */
	private long tickDelay = 10000;

	/**
	 * Each leg runs from the view's current x and y to a fixed reference point and hands position
	 * + 1 to applyAnimation as the next leg; onItemClick feeds that index back in for ball views.
	 * The durations of legs 0 to 8 add up to 3200 ms as written, and any position outside 0 to 9
	 * does nothing.
	 */
	private void animateBall(ImageView v, int position) {
		AnimationParams params;
		switch (position) {
			case 0:
				params = new AnimationParams();
				params.translationYStart = v.getY();
				// Leg 0 only drops. x stays at the release point set in releaseBall.
				params.translationYEnd = toScreenY(183);
				params.duration = 200;
				scenery.applyAnimation(v, params, position + 1);
				break;
			case 1:
				params = new AnimationParams();
				params.translationXStart = v.getX();
				params.translationXEnd = toScreenX(78);
				params.translationYStart = v.getY();
				params.translationYEnd = toScreenY(318);
				params.duration = 1000;
				scenery.applyAnimation(v, params, position + 1);
				break;
			case 2:
				params = new AnimationParams();
				params.translationXStart = v.getX();
				params.translationXEnd = toScreenX(64);
				params.translationYStart = v.getY();
				params.translationYEnd = toScreenY(526);
				params.duration = 100;
				scenery.applyAnimation(v, params, position + 1);
				break;
			case 3:
				params = new AnimationParams();
				params.translationXStart = v.getX();
				params.translationXEnd = toScreenX(665);
				params.translationYStart = v.getY();
				params.translationYEnd = toScreenY(635);
				params.duration = 600;
				scenery.applyAnimation(v, params, position + 1);
				break;
			case 4:
				params = new AnimationParams();
				params.translationXStart = v.getX();
				params.translationXEnd = toScreenX(760);
				params.translationYStart = v.getY();
				params.translationYEnd = toScreenY(835);
				params.duration = 100;
				scenery.applyAnimation(v, params, position + 1);
				break;
			case 5:
				params = new AnimationParams();
				params.translationXStart = v.getX();
				params.translationXEnd = toScreenX(220);
				params.translationYStart = v.getY();
				params.translationYEnd = toScreenY(940);
				params.duration = 600;
				scenery.applyAnimation(v, params, position + 1);
				break;
			case 6:
				params = new AnimationParams();
				params.translationXStart = v.getX();
				params.translationXEnd = toScreenX(140);
				params.translationYStart = v.getY();
				params.translationYEnd = toScreenY(1155);
				params.duration = 100;
				scenery.applyAnimation(v, params, position + 1);
				break;
			case 7:
				params = new AnimationParams();
				params.translationXStart = v.getX();
				params.translationXEnd = toScreenX(241);
				params.translationYStart = v.getY();
				params.translationYEnd = toScreenY(1385);
				params.duration = 100;
				scenery.applyAnimation(v, params, position + 1);
				break;
			case 8:
				params = new AnimationParams();
				params.translationXStart = v.getX();
				params.translationXEnd = toScreenX(573);
				params.translationYStart = v.getY();
				params.translationYEnd = toScreenY(1173);
				// Only the vertical motion eases out here, while x keeps the default timing of
				// AnimationParams.
				params.translationYInterpolator = new DecelerateInterpolator(2f);
				params.duration = 400;
				scenery.applyAnimation(v, params, position + 1);

				// the ball hits the button, which bounces once
				params = new AnimationParams();
				params.translationYStart = buttonView.getY();
				params.translationYEnd = params.translationYStart + toScreenY(15);
				// CycleInterpolator(.5f) runs half a sine wave, so the button moves down by up to
				// 15 reference pixels and returns to its start within the 100 ms.
				params.translationYInterpolator = new CycleInterpolator(.5f);
				params.duration = 100;
				scenery.applyAnimation(buttonView, params, 0);
				break;
			case 9:
				// Back into the pool and off screen until releaseBall releases it
				// again.
				balls.add(v);
				placeFarAway(v);
				break;
		}
	}

	// Maps an x coordinate of the 1080x1920 reference layout to the screen
	private int toScreenX(int x) {
		// In portrait the reference width spans the full screen width. For example, x 540 on a
		// 720-wide screen gives 540 * 720 / 1080 = 360.
		if (orientation == ORIENTATION_PORTRAIT) {
			return ((int) ((x * screenWidth))) / 1080;
		}
		else {
			// Landscape fits a column of full screen height and 9:16 shape and centres it. On a
			// 1920x1080 screen actual is 607 and leftOffset is (1920 - 607) / 2 = 656, so x 540
			// maps to 656 + 303 = 959.
			int actual = (int) (screenHeight * 1080 / 1920);
			int leftOffset = (int) (screenWidth - actual) / 2;
			return leftOffset + x * actual / 1080;
		}
	}

	/**
	 * The 1920 reference rows always map onto the full screen height, so y needs no offset in
	 * either orientation.
	 */
	private int toScreenY(int y) {
		return ((int) (y * screenHeight)) / 1920;
	}

	/**
	 * Scales like toScreenX without the landscape offset, so a width of 1080 gives exactly the
	 * column width.
	 */
	private int scaleWidth(int x) {
		int actual;
		if (orientation == ORIENTATION_PORTRAIT) {
			actual = (int) (x * screenWidth);
		}
		else {
			actual = x * (int) (screenHeight * 1080 / 1920);
		}
		return actual / 1080;
	}

	private int scaleHeight(int y) {
		return ((int) (y * screenHeight)) / 1920;
	}

	private void releaseBall() {
		// An empty pool makes the tick do nothing, and the next tick tries again, so balls in
		// flight never outnumber those put in the pool.
		if (balls.size() >= 1) {
			ImageView v = balls.get(0);
			balls.remove(0);

			// Every ball restarts at reference point (850, 82), wherever leg 9 parked it.
			v.setX(toScreenX(850));
			v.setY(toScreenY(82));

			animateBall(v, 0);
		}
	}

	@Override
	public void createScenery() {
		super.createScenery();

		backgroundView = new ImageView(getApplicationContext());
		backgroundView.setBackgroundResource(R.drawable.timer_fond);
		backgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Stays invisible until updateAlarmProgress fades it in at elapsed minute 3.
		backgroundView.setAlpha(0f);
		backgroundView.setX(0f);
		backgroundView.setY(0f);

		fondView = new ImageView(getApplicationContext());
		fondView.setBackgroundResource(R.drawable.timer_fond2);
		fondView.setLayoutParams(new ViewGroup.LayoutParams(scaleWidth(1080), scaleHeight(1920)));
		fondView.setX(toScreenX(0));
		fondView.setY(toScreenY(0));

		buttonView = new ImageView(getApplicationContext());
		buttonView.setBackgroundResource(R.drawable.timer_button);
		buttonView.setLayoutParams(new ViewGroup.LayoutParams(scaleWidth(292), scaleHeight(62)));
		buttonView.setX(toScreenX(38));
		buttonView.setY(toScreenY(1408));

		topView = new ImageView(getApplicationContext());
		topView.setBackgroundResource(R.drawable.timer_haut);
		topView.setLayoutParams(new ViewGroup.LayoutParams(scaleWidth(696), scaleHeight(150)));
		topView.setX(toScreenX(330));
		topView.setY(toScreenY(0));

		pipeView = new ImageView(getApplicationContext());
		pipeView.setBackgroundResource(R.drawable.timer_pipe);
		pipeView.setLayoutParams(new ViewGroup.LayoutParams(scaleWidth(231), scaleHeight(218)));
		pipeView.setX(toScreenX(440));
		pipeView.setY(toScreenY(1083));

		// The whole scene starts at 10% opacity until updateAlarmProgress sees elapsed minute 0.
		animationContainer.setAlpha(.1f);

		// Later children draw on top, so balls pass over the background, the course and the
		// button, but under topView and pipeView.
		animationContainer.addView(backgroundView);
		animationContainer.addView(fondView);
		animationContainer.addView(buttonView);

		balls = new ArrayList<ImageView>();
		addImages(balls, 13, R.drawable.timer_bille, null, animationContainer, scaleWidth(73), scaleHeight(73));

		animationContainer.addView(topView);
		animationContainer.addView(pipeView);
	}

	@Override
	public void onItemClick(View v, int row) {
		super.onItemClick(v, row);
		switch (v.getId()) {
			case R.drawable.timer_bille:
				animateBall((ImageView) v, row);
				break;
		}
	}

	@Override
	public void stopTimers() {
		super.stopTimers();

		animHandler.removeCallbacks(tickRunnable);
	}

	@Override
	public void bindViews() {
		super.bindViews();
		// Each binding restarts from the slowest release rate.
		tickDelay = 10000;
	}

	@Override
	public void setDarkColors() {
		brightTextColor = 0xFF8DFFF3;
		dimTextColor = 0xFF323E00;
	}

	@Override
	public void updateAlarmProgress() {
		super.updateAlarmProgress();

		// Removing the tick before posting it keeps a repeated call at minute 0 from starting a
		// second release chain.
		if (elapsedMinutes == 0) {

			ObjectAnimator oa = ObjectAnimator.ofFloat(animationContainer, "alpha", .1f, 1f);
			oa.setInterpolator(new LinearInterpolator());
			oa.setDuration(toScaledMillis(90000f / 100f));
			scenery.addAnimator(oa, 0);
			oa.start();

			animHandler.removeCallbacks(tickRunnable);
			animHandler.postDelayed(tickRunnable, 1L);
		}

		if (elapsedMinutes == 3) {
			ObjectAnimator oa = ObjectAnimator.ofFloat(backgroundView, "alpha", 0f, 1f);
			oa.setInterpolator(new LinearInterpolator());
			oa.setDuration(toScaledMillis(180000f / 100f));
			scenery.addAnimator(oa, 0);
			oa.start();
		}

		// balls drop faster and faster, down to one every 300 ms
		if (tickDelay > 300) {
			// Integer division truncates the 13% cut. For example, 10000 becomes 8700 and then
			// 7569, while 340 becomes 340 - 44 = 296 and is raised to 300.
			tickDelay -= tickDelay * 13 / 100;
			if (tickDelay < 300) {
				tickDelay = 300;
			}
		}
	}

	@Override
	public void resetClockColors() {
		super.resetClockColors();
		setAnimationDurationMinutes(13);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		beforeAlarmSound = "before_alarm_forest.mp3";

		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_mechanical_gradient);
	}

	@Override
	public void onDestroy() {
		clearImage(backgroundView);
		backgroundView = null;

		clearImage(fondView);
		fondView = null;

		clearImage(buttonView);
		buttonView = null;

		clearImage(pipeView);
		pipeView = null;

		clearImage(topView);
		topView = null;

		if (balls != null) {
			while (!balls.isEmpty()) {
				ImageView v = balls.get(0);
				clearImage(v);
				balls.remove(0);
			}
			balls.clear();
		}
		balls = null;

		animHandler = null;
		tickRunnable = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Nothing in this class posts the tick again until updateAlarmProgress sees elapsed minute
		// 0.
		animHandler.removeCallbacks(tickRunnable);
	}

}
