package de.mirorix.fragments;

import de.mirorix.objects.Region;

import java.util.List;

/**
 * Contract of the fragments of the region chooser: they get the loaded regions and are told when
 * the content of the regions was checked.
 */
public interface IRegionChooserFragment {

    public void onElementsLoaded(List<Region> allRegions, List<Region> regionTree, boolean hideEmptyRegions);

    public void onRegionContentChecked();
}
