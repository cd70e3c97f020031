package de.mirorix.uifilter;

/**
 * Host of the what/where filter: stores the choices.
 */
public interface IWWFilterFragmentListener {

    /**
     * A category was chosen; both values are null after a reset.
     */
    public void onWhatSelected(String selectedCategoryIds, String selectedCategoryNames);

    /**
     * A region was chosen ("useUserLocationAsRegion" and "useAllRegions" stand for the user's
     * position and for all regions); geocoderResult is the searched place, or null.
     */
    public void onWhereSelected(String selectedRegionId, String selectedRegionName, String geocoderResult);
}
