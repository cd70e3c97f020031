package de.mirorix.application;

/**
 * Layout of a full screen with a background image (e.g. the splash screen): the image resource,
 * whether it is aligned on top and whether the footer is shown.
 */
public class ScreenLayout {

    private final int mBackgroundImageResId;
    private final boolean mAlignBackgroundImageOnTop;
    private final boolean mShowOutdooractiveFooter;

    public ScreenLayout(final int backgroundImageResId, final boolean alignBackgroundImageOnTop, final boolean showOutdooractiveFooter) {
        mBackgroundImageResId = backgroundImageResId;
        mAlignBackgroundImageOnTop = alignBackgroundImageOnTop;
        mShowOutdooractiveFooter = showOutdooractiveFooter;
    }

    public int getBackgroundImageResId() {
        return mBackgroundImageResId;
    }

    public boolean alignBackgroundImageOnTop() {
        return mAlignBackgroundImageOnTop;
    }

    public boolean showOutdooractiveFooter() {
        return mShowOutdooractiveFooter;
    }
}
