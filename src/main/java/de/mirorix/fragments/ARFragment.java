/*
 * Acts as the AR tab: it keeps the latest element list delivered by the detail-list callbacks and,
 * when resumed, launches the augmented reality activity with those elements as parcelables. When
 * that activity returns, it navigates back and opens the details of the element whose id came
 * back. A three-state mode decides what onResume does. START_AR launches, WAITING_FOR_RESULT does
 * nothing, and HAS_RESULT, set by onActivityResult before the following onResume, navigates back
 * and resets to START_AR. Only onDetailListElementsAdded updates the list; the other callbacks
 * ignore their arguments.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.ar.AugmentedReality;
import de.mirorix.objects.Category;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TourOrPoiParcelable;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ARFragment extends Fragment implements IDetailListFragment {

    /**
     * Passed to startActivityForResult and checked in onActivityResult to recognise the AR
     * activity's reply.
     */
    public static final int AR_GETID_REQUEST_CODE = 165;
    /**
     * Replaced wholesale by onDetailListElementsAdded; read both when launching AR and when
     * matching the returned id.
     */
    private List<TourOrPoi> mElements;
    private Mode mMode;
    /**
     * Set only when a returned id matches an element; cleared after the details are shown so they
     * open once.
     */
    private TourOrPoi mRequestedTourOrPoi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mElements = new ArrayList<>();
        mMode = Mode.START_AR;
    }

    @Override
    public void onResume() {
        super.onResume();

        // In WAITING_FOR_RESULT neither branch runs, so a resume without a delivered result
        // launches nothing.
        if (mMode == Mode.START_AR) {
            final Intent intent = new Intent(getActivity(), AugmentedReality.class);

            intent.putExtra("armode", AugmentedReality.ARMode.TOURORPOIS.name());
            final ArrayList<TourOrPoiParcelable> parcelElements = new ArrayList<TourOrPoiParcelable>();

            for (TourOrPoi t : mElements) {
                final TourOrPoiParcelable tourOrPoiParcelable = new TourOrPoiParcelable(
                        t);
                parcelElements.add(tourOrPoiParcelable);
            }
            intent.putParcelableArrayListExtra("ar_tourorpois", parcelElements);
            startActivityForResult(intent, AR_GETID_REQUEST_CODE);
            // Changing mode right after launching keeps the next onResume from starting a second
            // AR session.
            mMode = Mode.WAITING_FOR_RESULT;
        } else if (mMode == Mode.HAS_RESULT) {
            final ActionBarActivity activity = (ActionBarActivity) getActivity();
            // Leaves the AR tab through the action bar manager, then resets the mode so a later
            // visit launches AR again.
            activity.getActionBarManager().navigateBack(activity.getActionBar());
            mMode = Mode.START_AR;
            if(mRequestedTourOrPoi != null) {
                DetailsTabActivity.showDetails(getActivity(), mRequestedTourOrPoi);
                mRequestedTourOrPoi = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getClass(), "onActivity result " + requestCode + " "
                + resultCode );
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AR_GETID_REQUEST_CODE) {
            // Set regardless of the result code, so a cancelled AR session still leads to back
            // navigation.
            mMode = Mode.HAS_RESULT;
            if (resultCode == Activity.RESULT_OK) {
                // The returned id is compared with equals against each element's id, and the first
                // match wins. With no match the field stays null and only the back navigation
                // happens.
                final String id = data.getStringExtra("objectId");
                for (TourOrPoi object : mElements) {
                    if (object.getId().equals(id)) {
                        mRequestedTourOrPoi = object;
                        break;
                    }
                }
            }
        }
    }

    private enum Mode {
        START_AR, WAITING_FOR_RESULT, HAS_RESULT
    }

    @Override
    public void onLoadingCompleted() {

    }

    @Override
    public void onDetailListElementAdded(
            Collection<? extends TourOrPoi> newElements, TourOrPoi added) {
        // Do nothing.
    }

    @Override
    public void onDetailListElementsAdded(
            Collection<? extends TourOrPoi> newElements,
            Collection<? extends TourOrPoi> added) {
        // Clearing and refilling keeps the same list instance and mirrors the full new collection;
        // the added argument is ignored.
        mElements.clear();
        mElements.addAll(newElements);
    }

    @Override
    public void onDetailListSearchResult(Collection<? extends TourOrPoi> searchedElements) {

    }

    @Override
    public void onDetailListElementRemoved(
            Collection<? extends TourOrPoi> newElements, TourOrPoi removed) {

    }

    @Override
    public void onDetailListElementsRemoved(
            Collection<? extends TourOrPoi> newElements,
            Collection<? extends TourOrPoi> removed) {

    }

    @Override
    public DetailListTabType getTabType() {
        return DetailListTabType.AR;
    }

    @Override
    public void onDetailListElementsCleared() {

    }

    @Override
    public void onCategoryObjectsLoaded(List<Category> newObjects, TreeType treeType) {

    }

    @Override
    public void onDetailListSearchResultCleared(Collection<? extends TourOrPoi> newElements) {

    }
}
