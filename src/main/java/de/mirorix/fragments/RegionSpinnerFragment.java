/*
 * Shows three chained dropdowns, for country, province and region, filled from a region tree that
 * the hosting RegionChooserActivity passes to onElementsLoaded. Choosing an entry in a higher
 * spinner reloads the spinner below it, resets the ids chosen further down, and picks a first
 * entry there, so the choice passes down the chain. A region id from the arguments is used to
 * restore the whole path when the tree arrives. On the button click, the selected item of the
 * deepest spinner that has entries is sent back to the activity as intent extras.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.CustomSpinnerAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.ParentRegion;
import de.mirorix.objects.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Region Chooser with Spinners/Dropdowns.
 */
public class RegionSpinnerFragment extends Fragment implements IRegionChooserFragment, AdapterView.OnItemSelectedListener, View.OnClickListener {

    private Spinner mSpinnerCountries;
    private Spinner mSpinnerProvinces;
    private Spinner mSpinnerRegions;

    private CustomSpinnerAdapter mAdapterCountries;
    private CustomSpinnerAdapter mAdapterProvinces;
    private CustomSpinnerAdapter mAdapterRegions;

    private List<Region> mListCountries;
    private List<Region> mListProvinces;
    private List<Region> mListRegions;

    /**
     * Tree passed in by onElementsLoaded; its non-null top-level entries become the country list,
     * and onItemSelected ignores every event while it is still null.
     */
    private List<Region> mRegionTree;
    /**
     * Seeded from the "selectedRegionId" argument, then used by getSelectedRegion to restore the
     * country and province that lead to it.
     */
    private String mSelectedRegionId;
    private String mSelectedCountryId;
    private String mSelectedProvinceId;

    /**
     * Last hide-empty flag handed to the adapters; onResume compares it with the activity's
     * current flag to decide whether to rebuild.
     */
    private boolean mHideEmptyRegions;
    private Button mButtonSelectRegion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each adapter gets this flag again in onElementsLoaded, so false here is only the value
        // before the first load.
        mHideEmptyRegions = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.region_spinner_fragment, container, false);
        mButtonSelectRegion = (Button) v.findViewById(R.id.selectRegionButton);
        mButtonSelectRegion.setOnClickListener(this);

        mListCountries = new ArrayList<Region>();
        mAdapterCountries = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListCountries);
        mAdapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCountries = (Spinner) v.findViewById(R.id.spinnerCountries);
        mSpinnerCountries.setPrompt(MyApplication.getStringValue(R.string.Land_waehlen));
        mSpinnerCountries.setAdapter(mAdapterCountries);
        mSpinnerCountries.setOnItemSelectedListener(this);

        mListProvinces = new ArrayList<Region>();
        mAdapterProvinces = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListProvinces);
        mAdapterProvinces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerProvinces = (Spinner) v.findViewById(R.id.spinnerProvinces);
        mSpinnerProvinces.setPrompt(MyApplication.getStringValue(R.string.Bundesland_waehlen));
        mSpinnerProvinces.setAdapter(mAdapterProvinces);
        mSpinnerProvinces.setOnItemSelectedListener(this);

        mListRegions = new ArrayList<Region>();
        mAdapterRegions = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mListRegions);
        mAdapterRegions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRegions = (Spinner) v.findViewById(R.id.spinnerRegions);
        mSpinnerRegions.setPrompt(MyApplication.getStringValue(R.string.Region_waehlen));
        mSpinnerRegions.setAdapter(mAdapterRegions);
        mSpinnerRegions.setOnItemSelectedListener(this);

        // The id is only stored here; it takes effect when onElementsLoaded walks down the lists.
        if (getArguments() != null) {
            mSelectedRegionId = getArguments().getString("selectedRegionId");
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        final RegionChooserActivity activity = (RegionChooserActivity) getActivity();

        // Rebuilds when nothing has been loaded yet or the hide-empty setting has changed since
        // the last load. If the activity has no tree yet, it does nothing and relies on the
        // activity calling onElementsLoaded later.
        if (mListCountries.size() == 0 || mHideEmptyRegions != activity.shouldHideEmptyRegions()) {
            if (activity.getRegionTree() != null) {
                onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
            }
        }
    }

    @Override
    public void onElementsLoaded(List<Region> regionList, List<Region> regionTree, boolean hideEmptyRegions) {
        // All three adapters must get the flag before the lists are refilled, so they draw the new
        // data with the current setting.
        mHideEmptyRegions = hideEmptyRegions;
        mAdapterCountries.setHideEmptyRegions(mHideEmptyRegions);
        mAdapterProvinces.setHideEmptyRegions(mHideEmptyRegions);
        mAdapterRegions.setHideEmptyRegions(mHideEmptyRegions);

        mRegionTree = regionTree;
        loadCountries(mRegionTree);

        // Restores top-down: each level is only loaded once its parent is found. A null result at
        // any level leaves the spinners below unchanged.
        Region region = getSelectedRegion(mListCountries);

        if (region != null) {
            mSelectedCountryId = region.getId();
            mSpinnerCountries.setSelection(mAdapterCountries.getPositionByRegionId(mSelectedCountryId));
            loadProvinces(region);

            region = getSelectedRegion(mListProvinces);

            if (region != null) {
                mSelectedProvinceId = region.getId();
                mSpinnerProvinces.setSelection(mAdapterProvinces.getPositionByRegionId(mSelectedProvinceId));
                loadRegions(region);

                region = getSelectedRegion(mListRegions);

                // If no region matches and none has content, the restored id is dropped, so it no
                // longer steers later lookups.
                if (region == null) {
                    mSelectedRegionId = null;
                } else {
                    mSelectedRegionId = region.getId();
                    mSpinnerRegions.setSelection(mAdapterRegions.getPositionByRegionId(mSelectedRegionId));
                }
            }
        }
    }

    @Override
    public void onRegionContentChecked() {
        mAdapterCountries.notifyDataSetChanged();
        mAdapterProvinces.notifyDataSetChanged();
        mAdapterRegions.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Events that arrive before a tree is set, or with a negative position, are ignored.
        if (mRegionTree != null && pos >= 0) {

            if (parent == mSpinnerCountries) {

                if (pos >= mSpinnerCountries.getCount()) {
                    return;
                }

                Region country = (Region) mSpinnerCountries.getItemAtPosition(pos);

                // Reselecting the current country returns here. The same check makes the listener
                // callback that follows a programmatic setSelection a no-op once the direct
                // recursive call below has already handled that entry.
                if (country.getId().equals(mSelectedCountryId)) {
                    return;
                }

                // Changing the country invalidates the lower levels, so their ids are cleared
                // before the provinces are reloaded.
                mSelectedCountryId = country.getId();
                mSelectedProvinceId = null;
                mSelectedRegionId = null;

                loadProvinces(country);

                if (mListProvinces.size() > 0) {
                    mSpinnerProvinces.setSelection(mAdapterProvinces.getFirstUsefulPosition());
                    // Calls the handler directly instead of waiting for the spinner's listener, so
                    // the cascade down to regions finishes at once.
                    onItemSelected(mSpinnerProvinces, mSpinnerProvinces.getSelectedView(), mSpinnerProvinces.getSelectedItemPosition(),
                            mSpinnerProvinces.getSelectedItemId());
                } else {
                    // With no provinces, the region list is emptied so it doesn't keep entries
                    // from the previous country.
                    mListRegions.clear();
                    mAdapterRegions.notifyDataSetChanged();
                }
            }

            if (parent == mSpinnerProvinces) {

                if (pos >= mSpinnerProvinces.getCount()) {
                    return;
                }

                Region province = (Region) mSpinnerProvinces.getItemAtPosition(pos);

                if (province.getId().equals(mSelectedProvinceId)) {
                    return;
                }

                mSelectedProvinceId = province.getId();
                mSelectedRegionId = null;

                loadRegions(province);

                if (mListProvinces.size() > 0) {
                    mSpinnerRegions.setSelection(mAdapterRegions.getFirstUsefulPosition());
                    onItemSelected(mSpinnerRegions, mSpinnerRegions.getSelectedView(), mSpinnerRegions.getSelectedItemPosition(), mSpinnerRegions.getSelectedItemId());
                }
            }

            if (parent == mSpinnerRegions) {

                if (pos >= mSpinnerRegions.getCount()) {
                    return;
                }

                Region selectedRegion = (Region) mSpinnerRegions.getItemAtPosition(pos);

                if (selectedRegion.getId().equals(mSelectedRegionId)) {
                    return;
                }

                mSelectedRegionId = selectedRegion.getId();
            }

            // Reached after any change that wasn't caught by an early return: the button is
            // enabled only while the adapter does not report the selected country's position as
            // disabled.
            mButtonSelectRegion.setEnabled(!mAdapterCountries.isItemDisabled(mSpinnerCountries.getSelectedItemPosition()));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // don't do anything
    }

    private void loadCountries(List<Region> regionTree) {
        // Only entries in regionTree that are not null are copied over, keeping the tree's order.
        mListCountries.clear();

        for (int i = 0; i < regionTree.size(); i++) {
            Region region = regionTree.get(i);

            if (region != null) {
                mListCountries.add(region);
            }
        }
        mAdapterCountries.notifyDataSetChanged();
    }

    private void loadProvinces(Region country) {
        mListProvinces.clear();

        // Index 0 always holds a ParentRegion built from the country itself. Children whose id
        // equals the country's id are skipped, so that entry is not listed twice.
        mListProvinces.add(new ParentRegion(country));

        ArrayList<Region> provinces = country.getRegion();

        for (int i = 0; i < provinces.size(); i++) {
            Region province = provinces.get(i);

            if (province != null && !province.getId().equals(country.getId())) {
                mListProvinces.add(province);
            }
        }
        mAdapterProvinces.notifyDataSetChanged();
    }

    private void loadRegions(Region province) {
        mListRegions.clear();

        // Same layout as the province list: a ParentRegion for the province comes first, followed
        // by its other non-null children.
        mListRegions.add(new ParentRegion(province));

        ArrayList<Region> regions = province.getRegion();

        for (int i = 0; i < regions.size(); i++) {
            Region region = regions.get(i);

            if (region != null && !region.getId().equals(province.getId())) {
                mListRegions.add(region);
            }
        }
        mAdapterRegions.notifyDataSetChanged();
    }

    /**
     * Returns the first entry, in list order, whose getParentRegion finds mSelectedRegionId.
     * Otherwise it returns the first entry of regionList with content, and null if none has content.
     */
    private Region getSelectedRegion(List<Region> regionList) {
        Region region;

        if (mSelectedRegionId != null) {
            for (int i = 0; i < regionList.size(); i++) {
                region = regionList.get(i).getParentRegion(mSelectedRegionId);

                if (region != null) {
                    return region;
                }
            }
        }

        // first entry with content
        for (Region tempRegion : regionList) {
            if (tempRegion.hasContent()) {
                return tempRegion;
            }
        }

        return null;
    }

    @Override
    public void onClick(View v) {
        // Picks the deepest level that has entries. Once a province has been loaded, the region
        // list holds at least its ParentRegion entry, so the region branch is taken. For example,
        // with Country A > Province B selected and no sub-regions, B's own ParentRegion entry is
        // sent.
        if (v == mButtonSelectRegion) {
            Intent data = new Intent();

            if (mSpinnerRegions.getCount() > 0) { // Region
                Region region = (Region) mSpinnerRegions.getSelectedItem();
                data.putExtra("regionId", region.getId());
                data.putExtra("regionName", region.getName());
                data.putExtra("regionBoundingBox", region.getBbox());
            } else if (mSpinnerProvinces.getCount() > 0) { // Province
                Region province = (Region) mSpinnerProvinces.getSelectedItem();
                data.putExtra("regionId", province.getId());
                data.putExtra("regionName", province.getName());
                data.putExtra("regionBoundingBox", province.getBbox());
            } else if (mSpinnerCountries.getCount() > 0) { // Country
                Region country = (Region) mSpinnerCountries.getSelectedItem();
                data.putExtra("regionId", country.getId());
                data.putExtra("regionName", country.getName());
                data.putExtra("regionBoundingBox", country.getBbox());
            }

            final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
            // The intent carries "regionId", "regionName" and "regionBoundingBox". If all three
            // spinners are empty, it is passed on with no extras.
            activity.setSelection(data);
        }
    }
}
