package de.mirorix.application;

/**
 * Layout of one menu screen: background image and its alignment, footer, menu layout type, list
 * margins (percent of the screen height) and the table divider colour.
 */
public class NavigationLayout extends ScreenLayout {

    private final MenuLayoutType mMenuLayoutType;
    private final float mMarginTop;
    private final float mMarginBottom;
    private final int mTableDividerColorId;

    public NavigationLayout(final int backgroundImageResId, final boolean alignBackgroundImageOnTop, final boolean showOutdooractiveFooter,
            final MenuLayoutType menuLayoutType, final float marginTop, final float marginBottom, final int tableDividerColorId) {
        super(backgroundImageResId, alignBackgroundImageOnTop, showOutdooractiveFooter);
        mMenuLayoutType = menuLayoutType;
        mMarginTop = marginTop;
        mMarginBottom = marginBottom;
        mTableDividerColorId = tableDividerColorId;
    }

    public MenuLayoutType getMenuLayoutType() {
        return mMenuLayoutType;
    }

    /** Top margin of the menu list in percent of the screen height. */
    public float getMarginTop() {
        return mMarginTop;
    }

    /** Bottom margin of the menu list in percent of the screen height. */
    public float getMarginBottom() {
        return mMarginBottom;
    }

    /** Colour resource id of the dividers between menu rows. */
    public int getTableDividerColorId() {
        return mTableDividerColorId;
    }
}
