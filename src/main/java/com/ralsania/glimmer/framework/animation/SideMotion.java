/*
 * Builds random animation parameters for particles that cross the area horizontally. A coin flip
 * chooses the direction, and each particle starts and ends 100 px plus its own width outside the
 * edges.
 */
package com.ralsania.glimmer.framework.animation;

import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class SideMotion extends MotionBase {
	private LinearInterpolator linearInterpolator;

	public SideMotion(float width, float height) {
		super(width, height);
		this.linearInterpolator = new LinearInterpolator();
	}

	public AnimationParams createParams(Random r, final float particleWidth,
			final float particleHeight, final long duration,
			final float initialAlpha) {
		AnimationParams params = new AnimationParams();
		if (r.nextFloat() < 0.5) {
			params.translationXStart = -100 - particleWidth;
			params.translationXEnd = 100 + particleWidth + this.referenceWidth;
		} else {
			params.translationXStart = 100 + particleWidth + this.referenceWidth;
			params.translationXEnd = -100 - particleWidth;
		}

		// Y swings around height / 2.5 on a sine wave whose number of cycles is random in [0,
		// 0.5).
		params.translationYStart = this.referenceHeight / 2.5f;
		params.translationYEnd = 0;

		params.translationXInterpolator = this.linearInterpolator;
		params.translationYInterpolator = new CycleInterpolator(r.nextFloat() / 2);

		// The duration is random, between 1000 ms and 1000 ms plus the given duration.
		params.duration = 1000 + (int) (duration * r.nextFloat());

		return params;
	}

}
