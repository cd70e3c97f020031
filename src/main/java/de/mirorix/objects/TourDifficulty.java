/*
 * Four tour difficulty levels, each with a display-name resource and an HTML color string;
 * getByValue maps an integer onto them.
 */
package de.mirorix.objects;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;

public enum TourDifficulty {
    NONE(0, ""), SIMPLE(R.string.leicht, "#007CAE"), MEDIUM(R.string.mittel, "red"), HARD(R.string.schwer, "black");

    private int mNameResId;
    private String mHtmlColor;

    private TourDifficulty(int nameResId, String htmlColor) {
        this.mNameResId = nameResId;
        this.mHtmlColor = htmlColor;
    }

    public static TourDifficulty getByValue(int value) {
        // Negative gives NONE, 0 and 1 give SIMPLE, 2 gives MEDIUM, above 2 gives HARD.
        return (value < 0) ? NONE : (value > 2) ? HARD : (value < 2) ? SIMPLE : MEDIUM;
    }

    public String getName() {
        return MyApplication.getStringValue(mNameResId);
    }

    public String getHtmlColor() {
        return this.mHtmlColor;
    }
}
