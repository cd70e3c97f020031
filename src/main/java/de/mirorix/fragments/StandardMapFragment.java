/*
 * Hosts the base map as a separate fragment and adds a download menu item for saving map tiles
 * offline. Choosing that item zooms the map in to level 11 or more, starts an action mode and
 * shows a MapSavingView over the map, with the map buttons hidden. The action mode's save item
 * reads the area from that view and starts a SaveMapTilesTask for its bounds. Ending the action
 * mode hides the view and brings the buttons back. The fragment keeps only the newest task and
 * cancels it on destroy or when another save starts.
 */
package de.mirorix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLngBounds;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.saveoffline.MapSavingView;
import de.mirorix.saveoffline.SaveMapTilesTask;

/**
 * Fragment for the map of the Map Activity screens.
 */
public class StandardMapFragment extends Fragment implements ActionMode.Callback {

    /**
     * Used both to add the map fragment and to find it again in getMapFragment, so the two must
     * stay the same.
     */
    private static final String BASEMAP_TAG = "basemap";

    private MapSavingView mSavingView;
    private boolean mOfflineFunctionality;
    private SaveMapTilesTask mSaveMapTilesTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per creation; this decides whether the download item is kept in
        // onCreateOptionsMenu.
        mOfflineFunctionality = AppProperties.getOfflineSettings().offlineSavingEnabled();
        // Without this, the options menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.standard_map_fragment, container, false);
        mSavingView = (MapSavingView) v.findViewById(R.id.mapSavingView);

        // After recreation the activity's fragment manager restores the map fragment under its
        // tag, so adding it again would create a second map.
        if (savedInstanceState == null) {
            BaseMapFragment mapFragment = new BaseMapFragment();
            if (getArguments() != null) {
                mapFragment.setArguments(getArguments());
            }

            getActivity().getSupportFragmentManager()
                    .beginTransaction().add(R.id.baseMapFragmentContainer, mapFragment, BASEMAP_TAG).commit();
        }

        return v;
    }

    @Override
    public void onDestroy() {
        if (mSaveMapTilesTask != null) {
            mSaveMapTilesTask.cancel(false);
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflates only if the item isn't in the menu yet, so repeated menu creation does not add
        // duplicates.
        if (menu.findItem(R.id.download_menu_item) == null) {
            inflater.inflate(R.menu.download_menu, menu);

            if (!mOfflineFunctionality) {
                menu.removeItem(R.id.download_menu_item);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.download_menu_item);

        if (item != null) {
            // Visibility is checked again each time the menu is prepared, following the map layer
            // that is currently selected.
            item.setVisible(MapLayerContainer.instance().selectedLayerIsSaveable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.download_menu_item) {
            enableActionMode();
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(final android.view.ActionMode mode, final Menu menu) {
        mode.getMenuInflater().inflate(R.menu.save_menu, menu);
        MenuItem item = menu.findItem(R.id.save_menu_item);
        if (item != null) {
            item.setTitle(R.string.Offline_speichern);
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(final android.view.ActionMode mode, final Menu menu) {
        // Returning false tells the framework the action menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final android.view.ActionMode mode, final MenuItem item) {
        int itemID = item.getItemId();

        if (itemID == R.id.save_menu_item) {
            startOfflineSaving(mSavingView.getSavingArea());
        }

        // Ends the action mode for every item, which runs onDestroyActionMode and hides the saving
        // view again.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(final android.view.ActionMode mode) {
        mSavingView.setVisibility(View.GONE);
        getMapFragment().showAllButtons();
    }

    private void enableActionMode() {
        // Does nothing unless the fragment is resumed and a map is available.
        if (isResumed()) {
            BaseMapFragment mapFragment = getMapFragment();
            MapAccess map = (mapFragment != null) ? mapFragment.getMap() : null;

            if (map != null && map.mapAvailable()) {
                // animate to a zoom level of at least 11
                float zoom = Math.max(map.getZoom(), 11.0F);
                map.animateToNormalizedMapWithZoom(zoom);

                // initialize actionMode and savingView
                ActionMode mode = getActivity().startActionMode(this);
                mSavingView.setActionMode(mode);
                mSavingView.setMap(map);

                // move view up to respect bottom layout
                int bottomLayoutHeight = mapFragment.getBottomLayoutHeight();
                // The bottom layout's height is passed to the view as padding and also set as its
                // bottom margin, so the saving area ends above that layout.
                mSavingView.setHeightPadding(bottomLayoutHeight);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSavingView.getLayoutParams();
                lp.setMargins(0, 0, 0, bottomLayoutHeight);
                mSavingView.setLayoutParams(lp);

                // start offline saving mode
                mSavingView.initView();
                mSavingView.setVisibility(View.VISIBLE);
                mapFragment.hideAllButtons();
            }
        }
    }

    private void startOfflineSaving(final LatLngBounds latLngBounds) {
        // Checks again that the layer is saveable, since the layer may have changed after the
        // action mode started.
        if (MapLayerContainer.instance().selectedLayerIsSaveable()) {
            if (mSaveMapTilesTask != null) {
                mSaveMapTilesTask.cancel(false);
            }

            mSaveMapTilesTask = new SaveMapTilesTask(getActivity());
            // The bounds are passed in the order north, west, east, south: north-east latitude,
            // south-west longitude, north-east longitude, south-west latitude.
            mSaveMapTilesTask.run(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude, latLngBounds.northeast.longitude, latLngBounds.southwest.latitude);
        }
    }

    private BaseMapFragment getMapFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        return (BaseMapFragment) fm.findFragmentByTag(BASEMAP_TAG);
    }
}
