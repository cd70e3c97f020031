/*
 * Lets the user search for a region by text and pick one, reporting the choice to
 * RegionChooserActivity the same way the region list does. A search runs RegionGeocoderTask, which
 * geocodes the text, maps each found address onto the countries, provinces and regions of the
 * activity's region tree, and stores the sorted matches in mSearchResults. While mSearchResults is
 * empty the list shows the regions last used for the tree type named in the activity's intent.
 * Once it holds results the list shows them, the header names the searched text and the search
 * field is swapped for a button that starts a new search. onElementsLoaded decides which of these
 * two lists the adapter gets.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.adapters.RegionListAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.Setting;
import de.mirorix.comparators.RegionComparator;
import de.mirorix.geocoding.ForwardGeocoderTask;
import de.mirorix.location.LocationUtils;
import de.mirorix.objects.GeocoderRegion;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;
import de.mirorix.views.ClearableEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegionSearchFragment extends Fragment implements IRegionChooserFragment, AdapterView.OnItemClickListener
{

    private TextView mTextViewHeader;

    private Button mButtonNewSearch;

    private ClearableEditText mEditTextSearch;

    private RegionListAdapter mAdapter;

    private ListView mListViewSearched;

    /**
     * Hide setting last applied; onResume compares it with the activity's to decide whether to
     * reload.
     */
    private boolean mHideEmptyRegions;

    /**
     * Matches of the last successful search; filled by the geocoder task and emptied by a new
     * search or the next task run.
     */
    private List<Region> mSearchResults;

    /**
     * Text of the search that produced mSearchResults, shown in the header.
     */
    private String mSearchedString;

    /**
     * Three-level tree of countries, provinces and regions used to match geocoded addresses; null
     * until onElementsLoaded has run.
     */
    private List<Region> mRegionTree;


    @Override
    public void onCreate(final Bundle instanceState)
    {
        super.onCreate(instanceState);

        mAdapter = new RegionListAdapter(getActivity());
        mHideEmptyRegions = false;
        // Created here rather than in onCreateView so results outlive a recreated view and
        // onResume can show them again.
        mSearchResults = new ArrayList<Region>();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.region_search_fragment, container, false);

        mEditTextSearch = (ClearableEditText) root.findViewById(R.id.region_search_fragment_edittext);
        mEditTextSearch.addClearListener(new ClearableEditText.ClearableEditTextListener()
        {

            @Override
            public void onTextChanged()
            {
            }

            @Override
            public void onSearchRequested(final IBinder windowToken, final String tag, final String searchRequest)
            {
                // The keyboard is hidden first; null or empty input starts no search.
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);

                if (searchRequest != null && searchRequest.length() > 0)
                {
                    final RegionGeocoderTask regionGeocoderTask = new RegionGeocoderTask(getActivity());
                    regionGeocoderTask.runOnThreadPool(searchRequest);
                }
            }

            @Override
            public void onCleared(final IBinder windowToken, final String tag)
            {
            }
        });
        mTextViewHeader = (TextView) root.findViewById(R.id.region_search_fragment_textview);

        mButtonNewSearch = (Button) root.findViewById(R.id.region_search_fragment_button);
        mButtonNewSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Results are cleared first so onElementsLoaded falls back to the last used
                // regions, then the header and the empty search field come back. Nothing changes
                // while the activity has no regions.
                mSearchResults.clear();
                final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
                if (activity.getAllRegions() != null && activity.getAllRegions().size() > 0)
                {
                    onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
                    mTextViewHeader.setText(R.string.Zuletzt_gesucht);
                    mButtonNewSearch.setVisibility(View.GONE);
                    mEditTextSearch.setVisibility(View.VISIBLE);
                    mEditTextSearch.setText("");
                }
            }
        });

        mListViewSearched = (ListView) root.findViewById(R.id.region_search_fragment_listview);
        mListViewSearched.setAdapter(mAdapter);
        mListViewSearched.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(final Bundle instanceState)
    {
        super.onActivityCreated(instanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        // Same reload rule as the region list: only with an empty adapter or a changed hide
        // setting, and only when the activity already holds regions.
        if ((mAdapter.getCount() == 0 || mHideEmptyRegions != activity.shouldHideEmptyRegions()) && activity.getAllRegions() != null && activity.getAllRegions().size() > 0)
        {
            onElementsLoaded(activity.getAllRegions(), activity.getRegionTree(), activity.shouldHideEmptyRegions());
        }

        // Results kept from before, e.g. after the view was recreated, get their header and button
        // back.
        if (mSearchResults.size() > 0)
        {
            updateUIOnSearchSuccess();
        }
    }

    private void updateUIOnSearchSuccess()
    {
        // The header is the two string resources followed by the search text in quotes.
        mTextViewHeader.setText(getString(R.string.Suchergebnisse) + " " + getString(R.string.fuer) + " „" + mSearchedString + "”");
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mEditTextSearch.getLayoutParams();
        // The button takes the field's height plus its vertical margins so the swap does not shift
        // the list. For example, a 48 px field with 8 px top and bottom margins gives 64 px. The
        // field is measured before it is hidden, here too when its view is new and not laid out yet.
        int buttonHeight = mEditTextSearch.getHeight();
        if (buttonHeight == 0)
        {
            mEditTextSearch.measure(0, 0);
            buttonHeight = mEditTextSearch.getMeasuredHeight();
        }
        buttonHeight += lp.bottomMargin + lp.topMargin;
        mButtonNewSearch.setHeight(buttonHeight);
        mEditTextSearch.setVisibility(View.GONE);
        mButtonNewSearch.setVisibility(View.VISIBLE);
    }

    @Override
    public void onElementsLoaded(final List<Region> allRegions, final List<Region> regionTree, final boolean hideEmptyRegions)
    {
        mRegionTree = regionTree;
        mHideEmptyRegions = hideEmptyRegions;

        mAdapter.setHideEmptyRegions(mHideEmptyRegions);

        // allRegions is only read when there are no search results, so a caller that has results
        // may pass null, as onPostExecute does.
        if (mSearchResults.size() > 0)
        {
            mAdapter.setElements(mSearchResults);
        }
        else
        {
            final List<Region> regions = new ArrayList<Region>();
            final String treeTypeString = getActivity().getIntent().getStringExtra("treeType");
            // valueOf throws IllegalArgumentException for a name that is not a TreeType constant;
            // without a treeType extra the list stays empty.
            final TreeType type = treeTypeString != null ? TreeType.valueOf(treeTypeString) : null;
            if (type != null)
            {
                // The filter for this tree type picks the last used regions out of allRegions.
                regions.addAll(Setting.wwFilter(type).getLastUsedRegions(allRegions));
            }

            mAdapter.setElements(regions);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRegionContentChecked()
    {}

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        final Intent data = new Intent();
        final Region selectedRegion = (Region) mAdapter.getItem(position);
        data.putExtra("regionId", selectedRegion.getId());
        data.putExtra("regionName", selectedRegion.getName());
        data.putExtra("regionBoundingBox", selectedRegion.getBbox());
        // A geocoded match also sends the geocoder result it was built from, so the receiver gets
        // the found place and not only the region.
        if (selectedRegion instanceof GeocoderRegion && ((GeocoderRegion) selectedRegion).getGeocoderResult() != null)
        {
            data.putExtra("regionGeocoderResult", ((GeocoderRegion) selectedRegion).getGeocoderResult());
        }
        final RegionChooserActivity activity = (RegionChooserActivity) getActivity();
        activity.setSelection(data);
    }

    /**
     * Geocodes the search text and turns each address into region matches in its background step,
     * then shows the matches or a no-result dialog when it completes.
     */
    private class RegionGeocoderTask extends ForwardGeocoderTask
    {

        private String mInputString;

        public RegionGeocoderTask(final Activity activity)
        {
            super(activity, R.string._Wird_gesucht____);
        }

        @Override
        protected boolean useRegionGeocoder()
        {
            return true;
        }

        @Override
        protected List<Address> doInBackground(final String... params)
        {
            // The parent does the geocoding; the input is kept so the comparator can rank matches
            // against it and onPostExecute can show it.
            final List<Address> geocodingResult = super.doInBackground(params);

            mInputString = params[0];

            mSearchResults.clear();

            final List<GeocoderRegion> results = new ArrayList<GeocoderRegion>();
            // filter for names/regions that were already found and are added to the searchResults
            final Set<String> recentIds = new HashSet<String>();
            // For each address the tree is walked from the smallest level up: a province's regions
            // are checked before the province, and all provinces before their country. For an
            // address inside region R of province P in country C, results get R, P, C in that
            // order; a second address inside R adds nothing because those ids are already in
            // recentIds. Nothing is stored when geocoding returned null or no tree is loaded yet.
            if (geocodingResult != null && mRegionTree != null)
            {
                for (final Address address : geocodingResult)
                {
                    for (final Region country : mRegionTree)
                    {
                        for (final Region province : country.getRegion())
                        {
                            for (final Region region : province.getRegion())
                            {
                                if (regionIsValid(region, recentIds, address))
                                {
                                    recentIds.add(region.getId());
                                    results.add(createResult(region, address));
                                }
                            }

                            if (regionIsValid(province, recentIds, address))
                            {
                                recentIds.add(province.getId());
                                results.add(createResult(province, address));
                            }
                        }
                        if (regionIsValid(country, recentIds, address))
                        {
                            recentIds.add(country.getId());
                            results.add(createResult(country, address));
                        }
                    }
                }
                // The comparator is given the input text, so the final order depends on it rather
                // than on the walk order above.
                Collections.sort(results, new RegionComparator(mInputString));
                mSearchResults.addAll(results);
            }
            return geocodingResult;
        }

        private boolean regionIsValid(final Region region, final Set<String> recentRegionIds, final Address address)
        {
            // A region matches when the address's coordinates lie in its bounding box and it was
            // not added before; if the address carries a regionId extra, only the region with
            // exactly that id can match.
            boolean valid = region.isInBbox(address.getLatitude(), address.getLongitude()) && !recentRegionIds.contains(region.getId());

            final Bundle extras = address.getExtras();
            final String regionId = extras != null ? extras.getString("regionId") : null;
            if (regionId != null && !regionId.equals(region.getId()))
            {
                valid = false;
            }

            return valid;
        }

        private GeocoderRegion createResult(final Region region, final Address address)
        {
            final Bundle extras = address.getExtras();
            // When the address has extras, the label comes from their regionName entry; otherwise
            // it is built from the address parts joined with ", ".
            final String s = extras != null ? extras.getString("regionName") : LocationUtils.getReadableAddressString(address, ", ");
            return new GeocoderRegion(region, s);
        }

        @Override
        protected final void onPostExecute(final List<Address> addresses)
        {
            super.onPostExecute(addresses);
            // The fragment may have left its activity (the phone turned, the screen closed) while
            // the search ran.
            if (RegionSearchFragment.this.getActivity() == null)
            {
                return;
            }

            // Results are shown through onElementsLoaded with null for allRegions, which its
            // results branch does not read; with none, a dialog that only its OK button closes
            // says nothing was found.
            if (mSearchResults.size() > 0)
            {
                mSearchedString = mInputString;

                updateUIOnSearchSuccess();
                onElementsLoaded(null, mRegionTree, mHideEmptyRegions);
            }
            else
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.Kein_Ergebnis)).setMessage(getString(R.string.Die_Suche_war_leider_erfolglos)).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        dialog.dismiss();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }

}
