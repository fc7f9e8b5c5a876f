/*
 * Produces params for a view that grows from almost nothing and flies upward from near the
 * horizontal centre, fading in as it goes. One random value sets both the final alpha and the
 * travel angle, so the more opaque an item ends, the further left it heads. The travel distance is
 * maxTravel plus half the view's larger side. An end point that would stop just short of the left,
 * right or top edge is pushed further out.
 */
package com.ralsania.glimmer.framework.animation;

import android.view.animation.AccelerateInterpolator;

import java.util.Random;

public class FlyInMotion  extends MotionBase {

    /**
     * Two thirds of the diagonal of the size given to the constructor, about 979 for 720 by 1280.
     * It is computed once, so reference size updates made by AnimationController do not change it.
     */
    private float maxTravel = 1000;
    private AccelerateInterpolator accelerateInterpolator;
    private AccelerateInterpolator gentleAccelerateInterpolator;

    public FlyInMotion(float screenWidth, float screenHeight) {
        super(screenWidth, screenHeight);
        maxTravel = (float)Math.sqrt(screenHeight*screenHeight + screenWidth*screenWidth)*2f/3f;

        accelerateInterpolator = new AccelerateInterpolator();
        // Factor 0.3 gives a softer acceleration, used for the fade.
        gentleAccelerateInterpolator = new AccelerateInterpolator(0.3f);
    }

    public AnimationParams createParams(Random r, float imageWidth, float imageHeight, long maxDuration, float itemAlpha) {
        float widthTo = 2.0f;
        float widthFrom = 10.0f;
        float heightTo = 1.0f;
        float heightFrom = 10.0f;

        float alpha;

        AnimationParams params = new AnimationParams();

        /* Set alpha */ {
            alpha = r.nextFloat();
            params.alphaStart = 0.0f;
            // Fades from 0 up to between two thirds of itemAlpha and itemAlpha.
            params.alphaEnd = itemAlpha * 2f / 3f + alpha * itemAlpha / 3.0f;
        }
        float interp = r.nextFloat();
        /* Set scaling */{
            params.scaleXStart = 0.05f;
            // The same fraction drives both axes: scaleX ends between 2.2 and 4.0, and scaleY
            // between 1.1 and 2.0.
            params.scaleXEnd = widthTo + interpolate(interp, widthTo, widthFrom);
            params.scaleYStart = 0.05f;
            params.scaleYEnd = heightTo + interpolate(interp, heightTo, heightFrom);
        }
        /* Calculate direction of travel */{
            // The angle spans 5 to 175 degrees. An alpha value of 0.5 gives 90, straight up, and
            // larger values turn left as the cosine goes negative.
            float directionAngle = 90.0f + (alpha*(85f+85f) - 85f);
            params.duration = (long) interpolate(r.nextFloat(), maxDuration, 4.0f);

            float maxTrav = maxTravel;
            float viewHalfX = (imageWidth / 2f);
            float viewHalfY = (imageHeight / 2f);

            maxTrav += Math.max(viewHalfX, viewHalfY);

            params.translationXStart = 0;
            params.translationYStart = 0;

            params.translationXEnd = (float) (Math.cos(Math.toRadians(directionAngle)) * maxTrav);
            // Taking the negative absolute sine always sends the Y travel upward.
            params.translationYEnd = (float) -Math.abs(Math.sin(Math.toRadians(directionAngle)) * maxTrav);

            if(directionAngle < 0) {
                params.translationXEnd *= -1;
            }

            // Offsets shift both ends so the path starts with the view centred horizontally and
            // its centre at about 0.676 of the reference height, 864.9 for 1280.
            float offsetX = (referenceWidth /2f) - viewHalfX;
            params.translationXStart += offsetX;
            float offsetY = ((2f * referenceHeight / 2.96f) - viewHalfY);
            params.translationYStart += offsetY;

            params.translationXEnd += offsetX;
            params.translationYEnd += offsetY;

            // An end left of zero that is still above minX is pushed out to minX, which grows with
            // the end scale. For imageWidth 100 and scaleXEnd 3, minX is -200, so an end of -80
            // becomes -200.
            if(params.translationXEnd < 0)
            {
                float minX = -1 * ((params.scaleXEnd * imageWidth) / 2f) - viewHalfX;
                if(params.translationXEnd > minX)
                {
                    params.translationXEnd = minX;
                }
            }

            // Mirror of the left case: an end past the right edge but below maxX is pushed out to
            // maxX.
            if(params.translationXEnd > referenceWidth)
            {
                float maxX = referenceWidth + ((params.scaleXEnd * imageWidth) / 2f);
                if(params.translationXEnd < maxX)
                {
                    params.translationXEnd = maxX;
                }
            }

            // Likewise, an end above the top that is still within half the scaled height is moved
            // up to minY.
            if(params.translationYEnd < 0)
            {
                float minY = -1 * (( params.scaleYEnd * imageHeight) / 2f);
                if(params.translationYEnd > minY)
                {
                    params.translationYEnd = minY;
                }
            }
        }

        /* Set interpolator */ {
            // Position and scale accelerate together, while alpha uses the gentler curve.
            params.translationXInterpolator = accelerateInterpolator;
            params.translationYInterpolator = accelerateInterpolator;

            params.scaleXInterpolator = accelerateInterpolator;
            params.scaleYInterpolator = accelerateInterpolator;

            params.alphaInterpolator = gentleAccelerateInterpolator;
        }

        return params;
    }
}
