/*
 * Builds a what/where filter with category and region buttons, a place search field, a
 * use-position button and a find button, all handing their work to the base class. Entering a
 * place starts a background PlaceSearchTask that turns the text into a region and passes it to
 * selectWhere. The running task is held in mPlaceSearchTask so that a newer search or the view's
 * destruction can cancel it, and updateUI writes the current choice into the button labels.
 */
package de.mirorix.uifilter;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.geocoding.ForwardGeocoder;

import java.util.List;

/**
 * The what/where filter of the default menu layout: buttons for category and region, a field to
 * search a place, a button for the user's position and one to find the objects.
 */
public class DefaultWWFilterFragment extends WWFilterFragmentBase {

    private Button mBtnWhat;
    private Button mBtnWhere;
    private EditText mEditText;
    private PlaceSearchTask mPlaceSearchTask;

    public DefaultWWFilterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_default_ww_filter, container, false);
        mBtnWhat = (Button) rootView.findViewById(R.id.ww_filter_btn_what);
        mBtnWhere = (Button) rootView.findViewById(R.id.ww_filter_btn_where);
        mEditText = (EditText) rootView.findViewById(R.id.ww_filter_edittext);
        View btnUsePosition = rootView.findViewById(R.id.ww_filter_btn_use_position);
        View btnFind = rootView.findViewById(R.id.ww_filter_btn_find);

        mBtnWhat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseWhat();
            }
        });
        mBtnWhere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseWhere();
            }
        });
        btnUsePosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useUserPosition();
            }
        });
        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                find();
            }
        });
        // The search action together with single-line mode makes the keyboard show a search key
        // and makes Enter fire the editor action below instead of adding a line break.
        mEditText.setHint(R.string.Ort__Adresse_suchen);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditText.setSingleLine(true);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null for plain keyboard actions, so it is checked first; a hardware
                // Enter key also starts the search. Returning true consumes the action, and false
                // leaves other actions to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchPlace(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The search is cancelled when the view goes away, so no late result reaches a screen that
        // no longer exists.
        if (mPlaceSearchTask != null) {
            mPlaceSearchTask.cancel(true);
            mPlaceSearchTask = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void updateUI() {
        // Called before onCreateView has assigned the buttons, this returns without touching them.
        if (mBtnWhat == null) {
            return;
        }
        String what = getSelectedCategoryNames();
        mBtnWhat.setText(what != null ? what : getString(R.string.Was_));
        String where = getSelectedRegionName();
        mBtnWhere.setText(where != null ? where : getString(R.string.Wo_));
    }

    @Override
    public void reset() {
        // The typed place belongs to this fragment alone, so it is cleared here before the base
        // class resets the shared filter state.
        if (mEditText != null) {
            mEditText.setText("");
        }
        super.reset();
    }

    private void searchPlace(String text) {
        // Empty or whitespace-only input is ignored; otherwise the query is trimmed, so "  Bonn "
        // searches for "Bonn".
        if (text == null || text.trim().length() == 0) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        // Only the newest search may deliver a result: a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so an older, slower search cannot overwrite the newer one.
        if (mPlaceSearchTask != null) {
            mPlaceSearchTask.cancel(true);
        }
        mPlaceSearchTask = new PlaceSearchTask(text.trim());
        mPlaceSearchTask.execute();
    }

    /**
     * Finds the region of a place: a region whose name matches, else the region around the first
     * place the geocoder finds. The result is {id, name}, or null.
     */
    private class PlaceSearchTask extends AsyncTask<Void, Void, String[]> {
        private final String mQuery;
        private final ForwardGeocoder mGeocoder;
        private final OAApiV1 mApi;

        PlaceSearchTask(String query) {
            mQuery = query;
            // The geocoder and API client are made in the constructor, which runs on the UI
            // thread, and doInBackground only uses them.
            mGeocoder = new ForwardGeocoder(getActivity());
            mGeocoder.activateRegionGeocoder();
            mApi = OAApiV1.instance(getActivity());
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // First pass: any address carrying a region id in its extras wins at once, even if an
            // earlier address has coordinates.
            List<Address> addresses = mGeocoder.find(mQuery);
            for (Address address : addresses) {
                Bundle extras = address.getExtras();
                if (extras != null && extras.getString(ForwardGeocoder.EXTRA_REGION_ID) != null) {
                    return new String[] { extras.getString(ForwardGeocoder.EXTRA_REGION_ID), address.getFeatureName() };
                }
            }
            // Second pass: the first address with coordinates that maps to at least one region
            // gives the result; only the first region id returned is used.
            for (Address address : addresses) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    Location location = new Location("");
                    location.setLatitude(address.getLatitude());
                    location.setLongitude(address.getLongitude());
                    String[] regionIds = mApi.getRegionsFromUserLocation(location, null);
                    if (regionIds != null && regionIds.length > 0) {
                        String name = address.getFeatureName() != null ? address.getFeatureName() : mQuery;
                        return new String[] { regionIds[0], name };
                    }
                }
            }
            // Null means no match, which also covers a geocoder that returned no addresses.
            return null;
        }

        @Override
        protected void onPostExecute(String[] region) {
            mPlaceSearchTask = null;
            // The fragment may have been detached while the search ran; without this check
            // getActivity could be null for the toast or the selection.
            if (!isAdded()) {
                return;
            }
            if (region == null) {
                Toast.makeText(getActivity(), R.string.Kein_Ergebnis, Toast.LENGTH_SHORT).show();
            } else {
                // A missing feature name falls back to the typed query, which is also passed as
                // the third argument.
                selectWhere(region[0], region[1] != null ? region[1] : mQuery, mQuery);
            }
        }
    }
}
