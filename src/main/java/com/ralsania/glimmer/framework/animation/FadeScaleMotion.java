/*
 * Produces params for a view held at a random alpha, scale and height while it slides right, from
 * left of its origin to three quarters of the reference width.
 */
package com.ralsania.glimmer.framework.animation;

import java.util.Random;

public class FadeScaleMotion extends MotionBase {

    public FadeScaleMotion(float screenWidth, float screenHeight) {
        super(screenWidth, screenHeight);
    }

    public AnimationParams createParams(Random r, float imageWidth, float imageHeight, long maxDuration, float itemAlpha) {
        float widthTo = 2.0f;
        float widthFrom = 10.0f;
        float heightTo = 1.0f;
        float heightFrom = 10.0f;

        AnimationParams params = new AnimationParams();

        /* Set alpha */ {
            float rand = r.nextFloat();
            // Alpha lies between two thirds of itemAlpha and itemAlpha; itemAlpha 0.9 with rand
            // 0.5 gives 0.75. No end is set, so it stays fixed.
            params.alphaStart = itemAlpha * 2f / 3f + rand * itemAlpha / 3.0f;
        }
        float interp = r.nextFloat();
        /* Set Scale */{
            // One random fraction drives both axes: scaleX spans 1.2 to 3.0 and scaleY 1.1 to 2.0,
            // and both stay static.
            params.scaleXStart = heightTo + interpolate(interp, widthTo, widthFrom);
            params.scaleYStart = heightTo + interpolate(interp, heightTo, heightFrom);
        }
        /* Set duration */ {
            // Duration spans a quarter of maxDuration up to maxDuration, for example 1000 to 4000
            // when maxDuration is 4000.
            params.duration = (long) interpolate(r.nextFloat(), maxDuration, 4.0f);
        }
        /* Set translation X */{
            // Starts left of the origin by the scaled image width plus 20, so wider or larger
            // views start further out.
            params.translationXStart = -20.0f - (imageWidth*params.scaleXStart);
        }
        /* Set translation Y */{
            // Static Y set once with setY, between a third and seven twelfths of the height: 426.7
            // to 746.7 for 1280.
            params.translationYStart = (referenceHeight / 3f) + r.nextFloat()*(referenceHeight / 4.0f);
        }
        /* Set translation X End*/{
            params.translationXEnd = referenceWidth*3f/4f;
        }

        return params;
    }

}
