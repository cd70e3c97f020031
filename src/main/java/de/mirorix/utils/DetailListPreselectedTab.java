package de.mirorix.utils;

/**
 * Tab a detail list opens on; its name() travels in the "startTabKey" extra and matches the
 * IDetailListFragment.DetailListTabType of the same name.
 */
public enum DetailListPreselectedTab {
    DISTANCE,
    RANKING
}
