/*
 * Integer helpers for clamping and for mapping between a percentage and a min–max range.
 */
package com.ralsania.glimmer.framework.device;

public class MathUtils {
    public static int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            value = min;
        }
        if (value > max)
        {
            value = max;
        }
        return value;
    }

    public static int toPercent(int value, int min, int max)
    {
        // Integer division truncates, so fromPercent(50,18,255) gives 136 and
        // toPercent(136,18,255) gives back 49.
        return (value - min) * 100 / (max - min);
    }

    public static int fromPercent(int percent, int min, int max)
    {
        return min + (percent * (max - min)) / 100;
    }
}
