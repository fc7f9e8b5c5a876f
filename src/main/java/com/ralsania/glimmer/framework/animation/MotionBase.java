/*
 * Base for the motions: holds the reference size they lay out against, which AnimationController
 * overwrites on reuse, and a shared blend helper.
 */
package com.ralsania.glimmer.framework.animation;

public class MotionBase {

    public float referenceWidth = 720;
    public float referenceHeight = 1280;

    public MotionBase(float screenWidth, float screenHeight) {
        this.referenceWidth = screenWidth;
        this.referenceHeight = screenHeight;
    }

    // Blends from a/b (fraction 0) up to a (fraction 1).
    public float interpolate(float fraction, float a, float b) {
        // Fraction 0.5, a 2 and b 10 give 0.2 + 0.5 * 1.8 = 1.1; b must not be zero.
        return a/b + fraction*(a - (a/b));
    }

}
