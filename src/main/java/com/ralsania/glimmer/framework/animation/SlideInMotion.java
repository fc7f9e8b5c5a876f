/*
 * Produces params for a view that rises from the bottom of the reference height to its layout
 * position while spinning, centred horizontally.
 */
package com.ralsania.glimmer.framework.animation;

import android.view.animation.DecelerateInterpolator;

import java.util.Random;

public class SlideInMotion extends MotionBase {

    public SlideInMotion(float screenWidth, float screenHeight) {
        super(screenWidth, screenHeight);
    }

    public AnimationParams createParams(Random r, float imageWidth, float imageHeight, long maxDuration) {
        AnimationParams params = new AnimationParams();
        DecelerateInterpolator interpolator = new DecelerateInterpolator();

        // Only a start is set, so X is placed once with setX: 310 for width 720 and an image 100
        // wide.
        params.translationXStart = (referenceWidth / 2f) - (imageWidth/2f);

        params.translationYStart = referenceHeight;
        params.translationYEnd = 0;
        params.translationYInterpolator = interpolator;

        params.rotationStart = 0.0f;
        // 600 degrees is one and two thirds turns, slowing down along with the rise through the
        // shared interpolator.
        params.rotationEnd = 600;
        params.rotationInterpolator = interpolator;

        params.duration = maxDuration;

        return params;
    }
}
