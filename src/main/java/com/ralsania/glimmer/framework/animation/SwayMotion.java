/*
 * Produces params for a view placed near the left edge that rises and tilts, then swings back, on
 * a long loop.
 */
package com.ralsania.glimmer.framework.animation;

import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.Random;

public class SwayMotion extends MotionBase {

    /**
     * One interpolator instance serves all three properties on every call.
     */
    private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    public SwayMotion(float screenWidth, float screenHeight) {
        super(screenWidth, screenHeight);
    }

    public AnimationParams createParams(Random r, float imageWidth, float imageHeight, long maxDuration) {
        AnimationParams params = new AnimationParams();

        /* Set translation x and y */
        params.translationXStart = -30.0f;
        // Only a start is set, so the view is placed once at x -50 instead of being animated.
        params.translationXStart = -50.0f;
        params.translationYStart = 0.0f;
        // Rises 150 from its layout position while tilting 10 degrees.
        params.translationYEnd = -150.0f;

        /* Set rotation */
        params.rotationStart = 0.0f;
        params.rotationEnd = -10.0f;

        /* Set interpolator */ {
            params.translationXInterpolator = interpolator;
            params.translationYInterpolator = interpolator;
            params.rotationInterpolator = interpolator;
        }

        /* Set repeat mode */ {
            // REVERSE plays each repeat in the opposite direction from the one before. Because
            // translationY is the animator AnimationController tracks, the listener hears of
            // completion only after 1001 runs unless cancelled, about 2002 seconds for a
            // maxDuration of 2000.
            params.translationXRepeatMode = ValueAnimator.REVERSE;
            params.translationYRepeatMode = ValueAnimator.REVERSE;
            params.rotationRepeatMode = ValueAnimator.REVERSE;
        }

        /* Set repeat count */ {
            params.translationXRepeatCount = 1000;
            params.translationYRepeatCount = 1000;
            params.rotationRepeatCount = 1000;
        }

        /* Set duration */ {
            params.duration = maxDuration;
        }

        return params;
    }
}
