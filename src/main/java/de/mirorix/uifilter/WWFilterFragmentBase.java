/*
 * Keeps the user's what/where choice (category ids and names, region id and name) together with
 * the tree type, category root id and source ids, and rebuilds it in onCreate from the saved state
 * or else from the arguments written by newInstance. chooseWhat and chooseWhere start chooser
 * activities for a result, and onActivityResult passes the answers to selectWhat or selectWhere.
 * Those two store the choice, tell the listener if one is set and then call the subclass's
 * updateUI. find() reads the stored choice to build the list intent; when the region is the user's
 * position it starts the list only after LocationLoader reports a location.
 */
package de.mirorix.uifilter;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MenuLayoutType;
import de.mirorix.location.LocationLoader;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.DetailListPreselectedTab;

/**
 * The "what/where" filter: the user chooses a category (what) and a region, his position or all
 * regions (where), and then opens the list of matching objects. The choices go to the
 * {@link IWWFilterFragmentListener}. newInstance() returns the variant of the menu layout.
 */
public abstract class WWFilterFragmentBase extends Fragment {

    /**
     * Sentinel region ids that name no real region; find() checks REGION_USER_LOCATION to load the
     * position, and the same string is also used there as the extra key for that Location.
     */
    public static final String REGION_USER_LOCATION = "useUserLocationAsRegion";
    public static final String REGION_ALL = "useAllRegions";

    /**
     * The same keys are used for the arguments and for the saved state, so onCreate reads either
     * bundle the same way.
     */
    private static final String ARG_TREE_TYPE = "treeType";
    private static final String ARG_CATEGORY_ROOT_ID = "categoryRootId";
    private static final String ARG_SOURCE_IDS = "source_ids";
    private static final String ARG_CATEGORY_IDS = "selCategoryIds";
    private static final String ARG_CATEGORY_NAMES = "selCategoryNames";
    private static final String ARG_REGION_ID = "selRegionId";
    private static final String ARG_REGION_NAME = "selRegionName";

    /**
     * Request codes that tell onActivityResult which chooser answered.
     */
    private static final int REQUEST_WHAT = 401;
    private static final int REQUEST_WHERE = 402;

    /**
     * May stay null; every notification checks it first, so choices are still stored and shown
     * without a listener.
     */
    private IWWFilterFragmentListener mListener;
    private TreeType mTreeType;
    private String mCategoryRootId;
    private String[] mSourceIds;
    private String mCategoryIds;
    private String mCategoryNames;
    private String mRegionId;
    private String mRegionName;

    /**
     * The concrete class depends on the menu layout: ICONGRIDADAC gets the ADAC variant and any
     * other layout gets the default one. All values travel as arguments, so they are there again
     * when the system recreates the fragment.
     */
    public static WWFilterFragmentBase newInstance(TreeType treeType, String categoryRootId, String[] allowedSourceIds,
            String selCategoryIds, String selCategoryNames, String selRegionId, String selRegionName) {
        WWFilterFragmentBase fragment;
        switch (MenuLayoutType.getMenuLayoutType()) {
            case ICONGRIDADAC:
                fragment = new ADACWWFilterFragment();
                break;
            default:
                fragment = new DefaultWWFilterFragment();
                break;
        }
        Bundle args = new Bundle();
        // A null tree type is stored as TOUR, so onCreate always finds a name that valueOf
        // accepts.
        args.putString(ARG_TREE_TYPE, (treeType != null ? treeType : TreeType.TOUR).name());
        args.putString(ARG_CATEGORY_ROOT_ID, categoryRootId);
        args.putStringArray(ARG_SOURCE_IDS, allowedSourceIds);
        args.putString(ARG_CATEGORY_IDS, selCategoryIds);
        args.putString(ARG_CATEGORY_NAMES, selCategoryNames);
        args.putString(ARG_REGION_ID, selRegionId);
        args.putString(ARG_REGION_NAME, selRegionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state wins because it holds choices made after creation. With neither bundle,
        // an empty one gives TOUR and null for every other field.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state == null) {
            state = new Bundle();
        }
        String treeTypeName = state.getString(ARG_TREE_TYPE);
        // A name that matches no TreeType constant makes valueOf throw IllegalArgumentException.
        mTreeType = treeTypeName != null ? TreeType.valueOf(treeTypeName) : TreeType.TOUR;
        mCategoryRootId = state.getString(ARG_CATEGORY_ROOT_ID);
        mSourceIds = state.getStringArray(ARG_SOURCE_IDS);
        mCategoryIds = state.getString(ARG_CATEGORY_IDS);
        mCategoryNames = state.getString(ARG_CATEGORY_NAMES);
        mRegionId = state.getString(ARG_REGION_ID);
        mRegionName = state.getString(ARG_REGION_NAME);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mTreeType is only assigned in onCreate, where it never becomes null, so name() has a
        // value here.
        outState.putString(ARG_TREE_TYPE, mTreeType.name());
        outState.putString(ARG_CATEGORY_ROOT_ID, mCategoryRootId);
        outState.putStringArray(ARG_SOURCE_IDS, mSourceIds);
        outState.putString(ARG_CATEGORY_IDS, mCategoryIds);
        outState.putString(ARG_CATEGORY_NAMES, mCategoryNames);
        outState.putString(ARG_REGION_ID, mRegionId);
        outState.putString(ARG_REGION_NAME, mRegionName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each resume, so a state restored in onCreate also reaches the views.
        updateUI();
    }

    public void setWWFilterFragmentListener(IWWFilterFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Forgets the category and the region.
     */
    public void reset() {
        mCategoryIds = null;
        mCategoryNames = null;
        mRegionId = null;
        mRegionName = null;
        // Both callbacks get nulls, so the host forgets both halves of the filter.
        if (mListener != null) {
            mListener.onWhatSelected(null, null);
            mListener.onWhereSelected(null, null, null);
        }
        updateUI();
    }

    /**
     * Shows the current choices.
     */
    protected abstract void updateUI();

    protected TreeType getTreeType() {
        return mTreeType;
    }

    protected String getSelectedCategoryNames() {
        return mCategoryNames;
    }

    protected String getSelectedRegionId() {
        return mRegionId;
    }

    protected String getSelectedRegionName() {
        return mRegionName;
    }

    protected boolean hasCategory() {
        // An empty id string counts as no category, so find() refuses it just like null.
        return mCategoryIds != null && mCategoryIds.length() > 0;
    }

    /**
     * Opens the category chooser for a result.
     */
    protected void chooseWhat() {
        Intent intent = new Intent(getActivity(), CategoryChooserActivity.class);
        intent.putExtra("treeType", mTreeType.name());
        intent.putExtra("headerText", getString(R.string.Was_));
        // The root id and source ids below are added only when set, so the chooser sees no extra
        // for a missing value.
        intent.putExtra("addAllOption", true);
        if (mCategoryRootId != null) {
            intent.putExtra("categoryRootId", mCategoryRootId);
        }
        if (mSourceIds != null) {
            intent.putExtra("source_ids", mSourceIds);
        }
        startActivityForResult(intent, REQUEST_WHAT);
    }

    /**
     * Opens the region chooser for a result.
     */
    protected void chooseWhere() {
        Intent intent = new Intent(getActivity(), RegionChooserActivity.class);
        intent.putExtra(RegionChooserActivity.TREE_TYPE_KEY, mTreeType.name());
        intent.putExtra(RegionChooserActivity.HEADER_TEXT_KEY, getString(R.string.Wo_));
        // The region chooser gets the current category only when one is chosen, and the current
        // region id so it can show it as selected.
        if (mCategoryIds != null) {
            intent.putExtra(RegionChooserActivity.CATEGORY_IDS_KEY, mCategoryIds);
            intent.putExtra(RegionChooserActivity.CATEGORY_NAME_KEY, mCategoryNames);
        }
        if (mSourceIds != null) {
            intent.putExtra(RegionChooserActivity.SOURCE_IDS_KEY, mSourceIds);
        }
        if (mRegionId != null) {
            intent.putExtra(RegionChooserActivity.SELECTED_REGION_ID_KEY, mRegionId);
        }
        startActivityForResult(intent, REQUEST_WHERE);
    }

    /**
     * Takes the user's position as the region.
     */
    protected void useUserPosition() {
        // No geocoder result is passed; the real position is only fetched later, in find().
        selectWhere(REGION_USER_LOCATION, getString(R.string.Aktuelle_Position), null);
    }

    protected void selectWhat(String categoryIds, String categoryNames) {
        mCategoryIds = categoryIds;
        mCategoryNames = categoryNames;
        if (mListener != null) {
            mListener.onWhatSelected(categoryIds, categoryNames);
        }
        updateUI();
    }

    protected void selectWhere(String regionId, String regionName, String geocoderResult) {
        mRegionId = regionId;
        mRegionName = regionName;
        if (mListener != null) {
            mListener.onWhereSelected(regionId, regionName, geocoderResult);
        }
        updateUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or a result without data leaves the previous choice unchanged, and
        // the listener is not called.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_WHAT) {
            selectWhat(data.getStringExtra("categoryIds"), data.getStringExtra("categoryName"));
        } else if (requestCode == REQUEST_WHERE) {
            String regionId = data.getStringExtra("regionId");
            String regionName = data.getStringExtra("regionName");
            // When the chooser returns REGION_ALL without a name, the localized "all regions"
            // label is used, so updateUI always has a text to show. A returned name is kept as it
            // is.
            if (REGION_ALL.equals(regionId) && regionName == null) {
                regionName = getString(R.string.Alle_Regionen);
            }
            selectWhere(regionId, regionName, data.getStringExtra("regionGeocoderResult"));
        }
    }

    /**
     * Opens the list of the objects of the chosen category in the chosen region: sorted by
     * distance around the user's position, else by ranking.
     */
    protected void find() {
        // Without a category the user only gets a toast, and nothing is started.
        if (!hasCategory()) {
            Toast.makeText(getActivity(), R.string.Kategorie_waehlen, Toast.LENGTH_SHORT).show();
            return;
        }
        final Intent intent = new Intent(getActivity(), DetailListTabActivity.class);
        intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
        intent.putExtra("categoryIds", mCategoryIds);
        intent.putExtra("treeType", mTreeType.name());
        intent.putExtra("headerText", mCategoryNames);
        if (mSourceIds != null) {
            intent.putExtra("source_ids", mSourceIds);
        }
        // This branch is asynchronous. The final intent is filled inside the callback with the
        // distance tab and the loaded Location.
        if (REGION_USER_LOCATION.equals(mRegionId)) {
            LocationLoader loader = new LocationLoader(getActivity());
            loader.setListener(new LocationLoader.ILocationLoaderListener() {
                @Override
                public void onLocationLoaded(Location currentLocation) {
                    intent.putExtra("startTabKey", DetailListPreselectedTab.DISTANCE.name());
                    intent.putExtra("useUserLocationAsRegion", currentLocation);
                    // The fragment may be detached by the time the location arrives; then no list
                    // is started.
                    if (getActivity() != null) {
                        startActivity(intent);
                    }
                }
            });
            loader.loadUserLocation();
        } else {
            intent.putExtra("startTabKey", DetailListPreselectedTab.RANKING.name());
            // Only a concrete region restricts the list: region id "12" gives regions ["12"],
            // while null or REGION_ALL adds no regions extra.
            if (mRegionId != null && !REGION_ALL.equals(mRegionId)) {
                intent.putExtra("regions", new String[] { mRegionId });
            }
            startActivity(intent);
        }
    }
}
