/*
 * Supplies the winter look for menus, mirroring SummerColors. Each method returns the winter
 * drawable, color or selector resource id, and getTextColorStateList resolves the winter text
 * selector from the application resources. Callers pick this class or SummerColors through the
 * shared interface to switch theme.
 */
package de.mirorix.application;

import android.content.res.ColorStateList;

import de.mirorix.alpregio.Limes.R;

public class WinterColors implements IMenuColorSettings {
    @Override
    public int getSplashBackgroundResId() { return R.drawable.splash_winter; }

    @Override
    public int getMainBackgroundResId() { return R.drawable.mainbackground_winter; }

    @Override
    public int getSubmenuBackgroundResId() {
        return R.drawable.tablebackground_winter;
    }

    @Override
    public int getTableColorResId() { return R.color.table_winter_color; }

    @Override
    public int getActiveTableColorResId() { return R.color.activetable_winter_color; }

    @Override
    public int getAlternatingTableColorResId() { return R.color.table_winter_alternating_color; }

    @Override
    public int getTableDividerColorResId() { return R.color.table_winter_divider_color; }

    @Override
    public int getTableDividerColorSubmenuResId() { return R.color.table_winter_divider_color_submenu; }

    @Override
    public int getTextColorResId() { return R.color.table_winter_text_color; }

    @Override
    public int getActiveTextColorResId() { return R.color.activetable_winter_text_color; }

    /**
     * Resolved through the application context on every call, unlike the other methods, which only
     * return ids.
     */
    @Override
    public ColorStateList getTextColorStateList() { return MyApplication.getAppContext().getResources().getColorStateList(R.color.list_text_selector_winter); }

    @Override
    public int getListBackgroundSelector() {
        // Returns the resource id of a selector, not a resolved color.
        return R.color.list_background_selector_winter;
    }

    @Override
    public int getListAlternatingBackgroundSelector() { return R.color.list_alternating_background_selector_winter; }

    /**
     * The plain grid selector and the bordered one below each have their own winter resource.
     */
    @Override
    public int getGridBackgroundSelector() { return R.color.grid_background_selector_winter; }

    @Override
    public int getGridWithBorderBackgroundSelector() {
        return R.color.grid_background_selector_with_border_winter;
    }
}
