/*
 * Supplies the summer look for menus. Each method returns an Android drawable, color or
 * color-selector resource id, except the text color method, which resolves a ColorStateList from
 * the application resources. WinterColors implements the same interface with winter resources, so
 * callers switch theme by choosing which implementation to use.
 */
package de.mirorix.application;

import android.content.res.ColorStateList;

import de.mirorix.alpregio.Limes.R;

public class SummerColors implements IMenuColorSettings {
    @Override
    public int getSplashBackgroundResId() { return R.drawable.splash; }

    @Override
    public int getMainBackgroundResId() { return R.drawable.mainbackground; }

    @Override
    public int getSubmenuBackgroundResId() {
        return R.drawable.tablebackground;
    }

    @Override
    public int getTableColorResId() { return R.color.table_color; }

    @Override
    public int getActiveTableColorResId() { return R.color.activetable_color; }

    @Override
    public int getAlternatingTableColorResId() { return R.color.table_alternating_color; }

    @Override
    public int getTableDividerColorResId() { return R.color.table_divider_color; }

    @Override
    public int getTableDividerColorSubmenuResId() { return R.color.table_divider_color_submenu; }

    @Override
    public int getTextColorResId() { return R.color.table_text_color; }

    @Override
    public int getActiveTextColorResId() { return R.color.activetable_text_color; }

    /**
     * This is the only method here that loads a resource instead of returning an id. It reads the
     * selector through the application context on every call, so that context must exist when it
     * runs.
     */
    @Override
    public ColorStateList getTextColorStateList() { return MyApplication.getAppContext().getResources().getColorStateList(R.color.list_text_selector); }

    /**
     * Like the other selector getters, this returns the resource id of a color selector, not a
     * resolved color value.
     */
    @Override
    public int getListBackgroundSelector() {
        return R.color.list_background_selector;
    }

    @Override
    public int getListAlternatingBackgroundSelector() { return R.color.list_alternating_background_selector; }

    /**
     * Grid selectors come in two forms, plain and bordered, and each form has its own resource.
     */
    @Override
    public int getGridBackgroundSelector() { return R.color.grid_background_selector; }

    @Override
    public int getGridWithBorderBackgroundSelector() {
        return R.color.grid_background_selector_with_border;
    }
}
