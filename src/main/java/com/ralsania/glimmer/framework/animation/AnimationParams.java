/*
 * Holds one animation's plan as public fields: one group per view property, plus a shared duration
 * and an alpha-only duration. A motion fills these fields, and AnimationController.applyAnimation
 * reads them. The value -1 marks a field as unset, so a real value of -1 cannot be expressed. The
 * Static and Animated checks read these markers to decide how each property is applied.
 */
package com.ralsania.glimmer.framework.animation;

import android.view.animation.Interpolator;

public class AnimationParams {
    /**
     * A repeat count of 0 means no repeat, and a delay of -1 means no start delay.
     */
    public float translationXStart = -1;
    public float translationXEnd = -1;
    public Interpolator translationXInterpolator = null;
    public long translationXDelay = -1;
    public int translationXRepeatMode = 0;
    public int translationXRepeatCount = 0;

    public float translationYStart = -1;
    public float translationYEnd = -1;
    public Interpolator translationYInterpolator = null;
    public long translationYDelay = -1;
    public int translationYRepeatMode = 0;
    public int translationYRepeatCount = 0;

    public float rotationStart = -1;
    public float rotationEnd = -1;
    public Interpolator rotationInterpolator = null;
    public long rotationDelay = -1;
    public int rotationRepeatMode = 0;
    public int rotationRepeatCount = 0;

    public float scaleXStart = -1;
    public float scaleXEnd = -1;
    public Interpolator scaleXInterpolator = null;
    public long scaleXDelay = -1;
    public int scaleXRepeatMode = 0;
    public int scaleXRepeatCount = 0;

    public float scaleYStart = -1;
    public float scaleYEnd = -1;
    public Interpolator scaleYInterpolator = null;
    public long scaleYDelay = -1;
    public int scaleYRepeatMode = 0;
    public int scaleYRepeatCount = 0;

    public float alphaStart = -1;
    public float alphaEnd = -1;
    public Interpolator alphaInterpolator = null;
    /**
     * -1 means the shared duration is used for alpha.
     */
    public long alphaDuration = -1;
    public long alphaDelay = -1;
    public int alphaRepeatMode = 0;
    public int alphaRepeatCount = 0;

    /**
     * Must be set before any property is animated: ValueAnimator.setDuration rejects a negative
     * value, so the -1 default would throw.
     */
    public long duration = -1;

    /**
     * True only when both ends are set and differ. Start 0 and end -150 animate, while start 5 and
     * end 5 count as neither animated nor static and are skipped.
     */
    public Boolean isTranslationXAnimated()
    {
        return translationXStart != translationXEnd && translationXStart != -1 && translationXEnd != -1;
    }

    /**
     * A start with the end left at -1 means the value is applied once, without animation.
     */
    public Boolean isTranslationXStatic()
    {
        return translationXStart != -1 && translationXEnd == -1;
    }

    public Boolean isTranslationYAnimated()
    {
        return translationYStart != translationYEnd && translationYStart != -1 && translationYEnd != -1;
    }

    public Boolean isTranslationYStatic()
    {
        return translationYStart != -1 && translationYEnd == -1;
    }

    public Boolean isRotationAnimated()
    {
        return rotationStart != rotationEnd && rotationStart != -1 && rotationEnd != -1;
    }

    public Boolean isRotationStatic()
    {
        return rotationStart != -1 && rotationEnd == -1;
    }

    public Boolean isScaleXAnimated()
    {
        return scaleXStart != scaleXEnd && scaleXStart != -1 && scaleXEnd != -1;
    }

    public Boolean isScaleXStatic()
    {
        return scaleXStart != -1 && scaleXEnd == -1;
    }

    public Boolean isScaleYAnimated()
    {
        return scaleYStart != scaleYEnd && scaleYStart != -1 && scaleYEnd != -1;
    }

    public Boolean isScaleYStatic()
    {
        return scaleYStart != -1 && scaleYEnd == -1;
    }

    public Boolean isAlphaAnimated()
    {
        return alphaStart != alphaEnd && alphaStart != -1 && alphaEnd != -1;
    }

    public Boolean isAlphaStatic()
    {
        return alphaStart != -1 && alphaEnd == -1;
    }
}
