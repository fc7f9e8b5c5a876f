/*
 * Builds random animation parameters for particles that start at two thirds of the height, left of
 * centre, and end the same distance right of centre. A single random number sets this spread, the
 * upward rise, and the start scale. Y and alpha use a half-cycle sine, so each particle rises and
 * fades in, then comes back and fades out, while turning from -90 to 90 degrees.
 */
package com.ralsania.glimmer.framework.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.CycleInterpolator;

import java.util.Random;

public class FallMotion extends MotionBase {
	public FallMotion(float width, float height) {
		super(width, height);
		// The spread is up to two thirds of the diagonal. The field initialiser runs before this
		// constructor body, so this value replaces its 1000.
		this.radius = (float) Math.sqrt(this.referenceWidth * this.referenceWidth
				+ this.referenceHeight * this.referenceHeight) * 2 / 3;
	}

	public AnimationParams createParams(Random r, final float particleWidth,
			final float particleHeight, final long duration,
			final float initialAlpha) {
		final float rand = r.nextFloat();

		AnimationParams params = new AnimationParams();

		final float variation = this.radius * rand;
		params.translationXStart = (this.referenceWidth / 2) - variation - particleWidth / 2;
		params.translationXEnd = (this.referenceWidth / 2) + variation - particleWidth / 2;

		params.translationYStart = 2 * this.referenceHeight / 3;
		params.translationYEnd = params.translationYStart - variation;

		params.alphaStart = 0;
		params.alphaEnd = initialAlpha;

		params.rotationStart = -90;
		params.rotationEnd = 90;

		params.scaleXStart = rand;
		params.scaleYStart = rand;

		params.translationXInterpolator = this.accelerateDecelerateInterpolator;
		// CycleInterpolator(0.5) follows sin(πt), going from 0 up to 1 and back to 0. Y reaches
		// translationYEnd at mid-time and returns, and alpha peaks at mid-time.
		params.translationYInterpolator = this.cycleInterpolator;
		params.alphaInterpolator = this.cycleInterpolator;
		params.duration = duration;

		return params;
	}

	private float radius = 1000;
	private CycleInterpolator cycleInterpolator = new CycleInterpolator(0.5f);
	private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
}
