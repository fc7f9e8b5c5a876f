/*
 * Produces params for a view shown at a fixed random size and full alpha while it drifts up and to
 * the right over fixed pixel distances, independent of the reference size.
 */
package com.ralsania.glimmer.framework.animation;

import java.util.Random;

public class ZoomMotion extends MotionBase {

    public ZoomMotion(float screenWidth, float screenHeight) {
        super(screenWidth, screenHeight);
    }

    public AnimationParams createParams(Random r, long maxDuration, float itemAlpha, float imageWidth, float imageHeight) {
        float widthTo = 1.0f;
        float widthFrom = 8.0f;

        AnimationParams params = new AnimationParams();

        float interp = r.nextFloat();

        // Scale spans 0.125 to 1 and stays static on both axes.
        params.scaleXStart = interpolate(interp, widthTo, widthFrom);
        params.scaleYStart = params.scaleXStart;

        params.alphaStart = 1;

        // Equals maxDuration when itemAlpha is 1, which is what AnimationController passes.
        params.duration = (long) interpolate(interp, maxDuration, itemAlpha);

        // The start spans -400 to 620, and the view then moves 300 to the right.
        params.translationXStart = -100 + (r.nextFloat() * 1020) - 300;
        params.translationXEnd = 300 + params.translationXStart;

        // Y moves from 800 up to 200.
        params.translationYStart = 800;
        params.translationYEnd = 200;

        return params;
    }
}
