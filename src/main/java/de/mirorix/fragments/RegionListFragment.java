/*
 * Shows every region in a fast-scrolling list together with two fixed choices, the user's current
 * position and all regions, and reports whichever is picked to the hosting RegionChooserActivity
 * through setSelection. The region data belongs to that activity: onResume pulls it when the list
 * is empty or the hide-empty-regions setting changed, and the activity can also push it through
 * onElementsLoaded. Each selection is an Intent carrying a region id and name, plus a bounding box
 * for real regions.
 */
package de.mirorix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.RegionListAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.objects.Region;
import de.mirorix.utils.Log;
import de.mirorix.views.ListButton;

import java.util.List;

public class RegionListFragment extends ListFragment implements IRegionChooserFragment
{

    private RegionListAdapter mAdapter;

    /**
     * Hide setting last applied to the adapter; onResume compares it with the activity's current
     * setting to decide whether to reload.
     */
    private boolean mHideEmptyRegions;

    private ListButton mAllRegionsButton;

    @Override
    public void onCreate(final Bundle instanceState)
    {
        super.onCreate(instanceState);

        mAdapter = new RegionListAdapter(getActivity());
        mHideEmptyRegions = false;
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.region_list_fragment, container, false);

        final ListButton usePositionButton = (ListButton) rootView.findViewById(R.id.region_list_fragment_use_position);
        usePositionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final Intent data = new Intent();
                // This fixed id stands for the current position instead of a real region, so no
                // bounding box is sent.
                data.putExtra("regionId", "useUserLocationAsRegion");
                data.putExtra("regionName", getActivity().getString(R.string.Aktuelle_Position));
                final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
                activity.setSelection(data);
            }
        });
        mAllRegionsButton = (ListButton) rootView.findViewById(R.id.region_list_fragment_all_regions);
        mAllRegionsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final Intent data = new Intent();
                // Same shape as the position choice, with its own fixed id for all regions.
                data.putExtra("regionId", "useAllRegions");
                data.putExtra("regionName", getActivity().getString(R.string.Alle_Regionen));
                final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
                activity.setSelection(data);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getListView().setFastScrollEnabled(true);

        setListAdapter(mAdapter);

        Log.e(getClass(), "onActivityCreated");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.e(getClass(), "onResume");

        final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        // The all-regions choice is only offered while the activity reports a selected category.
        mAllRegionsButton.setVisibility(activity.isCategorySelected() ? View.VISIBLE : View.GONE);

        // Reloads only when there is something to show: on first display with an empty adapter, or
        // after the hide setting changes, say from false to true, and in both cases only if the
        // activity already holds at least one region.
        if ((mAdapter.getCount() == 0 || mHideEmptyRegions != activity.shouldHideEmptyRegions()) && activity.getAllRegions() != null && activity.getAllRegions().size() > 0)
        {
            onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
        }
    }

    @Override
    public void onElementsLoaded(final List<Region> allRegions, final List<Region> regionTree, final boolean hideEmptyRegions)
    {
        // The flat list of all regions is shown; this list does not use the tree argument.
        mHideEmptyRegions = hideEmptyRegions;

        mAdapter.setHideEmptyRegions(mHideEmptyRegions);
        mAdapter.setElements(allRegions);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(final ListView parent, final View view, final int position, final long id)
    {
        final Intent data = new Intent();
        // Unlike the fixed buttons, a real region also sends its bounding box.
        final Region selectedRegion = (Region) mAdapter.getItem(position);
        data.putExtra("regionId", selectedRegion.getId());
        data.putExtra("regionName", selectedRegion.getName());
        data.putExtra("regionBoundingBox", selectedRegion.getBbox());
        final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        activity.setSelection(data);
    }

    @Override
    public void onRegionContentChecked()
    {
        // Only redraws the rows from the data already set.
        mAdapter.notifyDataSetChanged();
    }
}
