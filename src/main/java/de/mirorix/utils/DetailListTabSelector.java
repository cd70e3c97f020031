package de.mirorix.utils;

import de.mirorix.fragments.IDetailListFragment;

/**
 * Picks the tab a detail list opens on: the tab named by the start key (a DetailListPreselectedTab
 * name or a deep link's "sort" value, any case); without a usable key, the map tab when a region
 * bounding box is given; else none (the first tab).
 */
public class DetailListTabSelector {

    private final String mStartTabKey;
    private String mBoundingBox;

    public DetailListTabSelector(String startTabKey) {
        mStartTabKey = startTabKey;
    }

    public void setBoundingBox(String boundingBox) {
        mBoundingBox = boundingBox;
    }

    /**
     * @return the tab to select, or null for the first tab
     */
    public IDetailListFragment.DetailListTabType getSelectedTab() {
        IDetailListFragment.DetailListTabType tab = null;
        if (mStartTabKey != null && mStartTabKey.length() > 0) {
            tab = IDetailListFragment.DetailListTabType.fromAlpBuilderKey(mStartTabKey);
        }
        if (tab == null && mBoundingBox != null && mBoundingBox.length() > 0) {
            tab = IDetailListFragment.DetailListTabType.MAP;
        }
        return tab;
    }
}
