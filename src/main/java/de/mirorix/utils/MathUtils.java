package de.mirorix.utils;

import android.graphics.Color;

/**
 * Small numeric helpers.
 */
public class MathUtils {

    /**
     * Rounds half up to the nearest int: 2.5 gives 3, -2.5 gives -2.
     */
    public static int round(double value) {
        return (int) Math.round(value);
    }

    /**
     * Opaque ARGB color from red, green and blue fractions between 0 and 1.
     */
    public static int getRgbColor(double red, double green, double blue) {
        return Color.rgb(toByte(red), toByte(green), toByte(blue));
    }

    private static int toByte(double fraction) {
        return Math.max(0, Math.min(255, round(fraction * 255.0)));
    }
}
