package de.mirorix.application;

import android.content.res.ColorStateList;

/**
 * Colour and drawable resource ids of the menu theme; implemented by {@link SummerColors} and
 * {@link WinterColors}.
 */
public interface IMenuColorSettings {

    int getSplashBackgroundResId();

    int getMainBackgroundResId();

    int getSubmenuBackgroundResId();

    int getTableColorResId();

    int getActiveTableColorResId();

    int getAlternatingTableColorResId();

    int getTableDividerColorResId();

    int getTableDividerColorSubmenuResId();

    int getTextColorResId();

    int getActiveTextColorResId();

    ColorStateList getTextColorStateList();

    int getListBackgroundSelector();

    int getListAlternatingBackgroundSelector();

    int getGridBackgroundSelector();

    int getGridWithBorderBackgroundSelector();
}
