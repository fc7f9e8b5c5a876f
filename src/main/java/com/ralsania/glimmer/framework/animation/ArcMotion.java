/*
 * Builds random animation parameters for a particle that starts 100 px above the bottom, near the
 * centre, and flies upward along a tilted line. One random number sets the end alpha, the start
 * scale and the duration, and a second one picks the launch angle. The travel distance is the
 * area's diagonal plus half the particle, so the end point lies outside the area. Edge clamps then
 * push the end far enough that the scaled particle fully leaves the area.
 */
package com.ralsania.glimmer.framework.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class ArcMotion extends MotionBase {
	private LinearInterpolator linearInterpolator;
	private AccelerateInterpolator strongAccelerator;
	private AccelerateInterpolator softAccelerator;

	private float radius = 1000;

	public ArcMotion(float width, float height) {
		super(width, height);
		this.radius = (float) Math.sqrt(this.referenceWidth * this.referenceWidth
				+ this.referenceHeight * this.referenceHeight);
		this.linearInterpolator = new LinearInterpolator();
		this.strongAccelerator = new AccelerateInterpolator(3f);
		this.softAccelerator = new AccelerateInterpolator(1.5f);
	}

	public AnimationParams createParams(Random r, final float particleWidth,
			final float particleHeight, final long duration,
			final float initialAlpha) {
		final float rand = r.nextFloat();

		AnimationParams params = new AnimationParams();

		// The end alpha lies between two thirds of initialAlpha and the full initialAlpha.
		params.alphaEnd = 2 * initialAlpha / 3 + rand * initialAlpha / 3;
		params.alphaStart = 0;

		params.scaleXStart = interpolate(rand, 6, 4);
		params.scaleYStart = interpolate(rand, 6, 4);

		float angle;

		// An angle of 90 degrees is straight up. Tall areas use 60 to 120 degrees, and wide areas
		// use 40 to 140.
		if (this.referenceWidth < this.referenceHeight) {
			angle = r.nextFloat() * 60f - 30f + 90;
		} else {
			angle = r.nextFloat() * 100f - 50f + 90;
		}

		params.duration = (long) interpolate(rand, duration, 7);
		params.alphaDuration = params.duration / 5;

		final float distance = this.radius + Math
				.max(particleWidth / 2, particleHeight / 2);
		params.translationXStart = 0;
		params.translationYStart = 0;

		params.translationXEnd = (float) (distance * Math.cos(Math
				.toRadians(angle)));
		// Taking the absolute value keeps the Y end negative, that is, upward.
		params.translationYEnd = (float) -(Math.abs(distance * Math.sin(Math
				.toRadians(angle))));

		if (angle < 0) {
			params.translationXEnd *= -1;
		}

		// The start moves 3 px per degree away from vertical, opposite to the flight. For example,
		// with width 1080 and angle 100, the centre becomes 540 - 30 = 510.
		final float centerOffset = (this.referenceWidth / 2) - 3 * (angle - 90);

		params.translationXStart = params.translationXStart + (centerOffset
				- particleWidth / 2);
		params.translationXEnd = params.translationXEnd + (centerOffset
				- particleWidth / 2);

		final float startYpos = this.referenceHeight - 100;

		params.translationYStart = params.translationYStart + (startYpos
				- particleHeight / 2);
		params.translationYEnd = params.translationYEnd + (startYpos
				- particleHeight / 2);

		// An end just left of 0 would leave part of the scaled particle visible. It is moved to
		// -(scale + 1) × width / 2, for example -250 for a 100 px particle at scale 4.
		if (params.translationXEnd < 0) {
			float additionalMargin = -1 * params.scaleXStart * particleWidth / 2;
			additionalMargin = additionalMargin - particleWidth / 2;
			if (params.translationXEnd > additionalMargin) {
				params.translationXEnd = additionalMargin;
			}
		}

		// Likewise, an end past the right edge is pushed to at least width plus half the scaled
		// particle.
		if (params.translationXEnd > this.referenceWidth) {
			float additionalMargin = this.referenceWidth + params.scaleXStart * particleWidth / 2;

			if (params.translationXEnd < additionalMargin) {
				params.translationXEnd = additionalMargin;
			}
		}

		// An end above the top is pushed up to at least half the scaled particle height.
		if (params.translationYEnd < 0) {
			float additionalMargin = -1 * params.scaleYStart * particleHeight / 2;
			if (params.translationYEnd > additionalMargin) {
				params.translationYEnd = additionalMargin;
			}
		}

		params.translationXInterpolator = this.strongAccelerator;
		params.translationYInterpolator = this.softAccelerator;
		params.alphaInterpolator = this.linearInterpolator;

		return params;
	}
}
