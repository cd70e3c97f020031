/*
 * Lets the user choose a waypoint in one of three ways. Typed text sent with Enter goes to a
 * forward geocoder. The current-position button uses the last known location or waits for a GPS
 * fix. The map button asks the host activity to open a map. Each successful path ends in
 * applyWayPoint, which passes a RoutingAddress to the host activity. That activity must implement
 * ILocationSelectionListener, is captured in onAttach and is dropped in onDetach. While a GPS fix
 * is awaited, the fragment stays registered with LocationManagement until a fix arrives, the
 * dialog is cancelled or onDestroy runs.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import de.mirorix.adapters.DnDListAdapter;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.geocoding.ForwardGeocoderTask;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.utils.Convert;
import de.mirorix.utils.NetworkUtils;
import de.mirorix.views.ADACSelectionView;
import de.mirorix.views.ListButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationSelectionFragment extends Fragment implements LocationManagement.OnNewLocationListener {

	public static final String OPEN_MAP_REQUEST_KEY = "openmaprequest";
	/**
	 * Argument key for a string resource id that replaces the open-map button text when positive;
	 * newInstance does not set it, so a caller must add it to the arguments bundle itself.
	 */
	public static final String OPEN_MAP_TEXT_RESID_KEY = "openmaptext";
	private EditText mLocationEdit;
	private View mCurrentPositionButton;
	private View mOpenMapButton;
	private boolean mUseAdacLayout;
	/**
	 * Set in onAttach and null after onDetach; each use checks it, so geocoding or GPS results
	 * that arrive after detaching are dropped.
	 */
	private ILocationSelectionListener mListener;

	public interface ILocationSelectionListener {
		public void onLocationSelected(RoutingAddress address);

		public void onOpenMapRequested();
	}

	/**
	 * Keeps the layout choice in the arguments bundle, which the framework restores when it
	 * recreates the fragment through the no-argument constructor.
	 */
	public static LocationSelectionFragment newInstance(boolean useAdacLayout) {
		LocationSelectionFragment fragment = new LocationSelectionFragment();
		Bundle args = new Bundle();
		args.putBoolean("adac_layout", useAdacLayout);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		// Missing arguments select the standard layout; the choice must be known before
		// onCreateView inflates.
		mUseAdacLayout = getArguments() != null && getArguments().getBoolean("adac_layout", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(mUseAdacLayout ? R.layout.location_selection_fragment_adac
				: R.layout.location_selection_fragment, container,
				false);

		mLocationEdit = (EditText) view.findViewById(R.id.location_selection_location_edit);
		mOpenMapButton = view.findViewById(R.id.location_selection_open_map);
		mCurrentPositionButton = view.findViewById(R.id.location_selection_current_position);

		mLocationEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down counts, so one Enter press starts one search rather than one for
				// down and one for up.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						searchLocation();
						break;
					}
				}
				// Returning false leaves every key, Enter included, to the EditText's own
				// handling.
				return false;
			}
		});

		mOpenMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onOpenMapRequested();
				}
			}
		});

		mCurrentPositionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				useCurrentPosition();
			}
		});
		
		if(getArguments() != null) {
			int openMapTextResId = getArguments().getInt(OPEN_MAP_TEXT_RESID_KEY);
			// getInt yields 0 for an absent key, so only a positive id changes the text; which
			// setter applies depends on the view class in the inflated layout.
			if(openMapTextResId > 0) {
				if(mOpenMapButton instanceof ListButton) 
					((ListButton)mOpenMapButton).setText(getActivity().getString(openMapTextResId));
				else if(mOpenMapButton instanceof ADACSelectionView)
					((ADACSelectionView)mOpenMapButton).setSelectionText(getActivity().getString(openMapTextResId));
			}
		}
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time rather than at the first callback when the host does not implement
		// the interface.
		try {
			mListener = ((ILocationSelectionListener) activity);
		} catch (ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement ILocationSelectionListener");
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// A GPS request started by useCurrentPosition may still be pending; unregistering keeps
		// LocationManagement from calling a destroyed fragment.
		LocationManagement.instance().removeLocationListener(this);
		super.onDestroy();
	}

	/**
	 * Forward geocoder whose results are filtered, then applied directly or offered in a chooser
	 * dialog.
	 */
	private class MyGeocoderTask extends ForwardGeocoderTask {
		public MyGeocoderTask(Activity activity) {
			super(activity);
		}

		@Override
		protected boolean useRegionGeocoder() {
			return false;
		}

		@Override
		protected void onPostExecute(final List<Address> addresses) {
			super.onPostExecute(addresses);

			// The fragment may have been detached while the request was running. The task's own
			// getActivity would name the activity it was started on, which is never null.
			if (LocationSelectionFragment.this.getActivity() == null) {
				return;
			}

			// A null list means the request failed; the toast depends on whether the network is
			// up.
			if (addresses == null) {
				int errorMsgID = NetworkUtils.isNetworkAvailable() ? R.string.Der_Google_Geocoding_Service_ist_gerade_nicht_verfuegbar
						: R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_;
				Toast.makeText(getActivity(), errorMsgID, Toast.LENGTH_LONG).show();
			} else {
				if (addresses.size() > 1) {
					ArrayList<CharSequence> listResults = new ArrayList<CharSequence>();

					// Entries without a feature name are removed from addresses itself, so dialog
					// positions match indices in addresses. For example, [A, B without name, C]
					// becomes [A, C] and clicking item 1 picks C.
					for (int i = 0; i < addresses.size(); i++) {
						Address address = addresses.get(i);

						if (address.getFeatureName() != null && !address.getFeatureName().equals("")) {
							listResults.add(DnDListAdapter.convertAddressToString(address));
						} else {
							addresses.remove(address);
							// the next address has moved to index i
							i--;
						}
					}

					// If every entry lacked a name, the array is empty and the dialog shows only
					// its title.
					CharSequence[] results = new CharSequence[listResults.size()];

					for (int i = 0; i < results.length; i++) {
						results[i] = listResults.get(i);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.Wegpunkt_auswaehlen);
					builder.setItems(results, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// get the address at the clicked position, convert
							// it to a RoutingAddress and apply it
							applyWayPoint(RoutingAddress.convertAddress(addresses.get(item)));
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (addresses.size() == 1) {
					// When there's just one item in the list, convert it to a
					// RoutingAddress and apply it at once
					applyWayPoint(RoutingAddress.convertAddress(addresses.remove(0)));
				} else {
					// An empty list means there was no match.
					Toast.makeText(getActivity().getApplicationContext(), R.string.Die_Suche_war_leider_erfolglos,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onNewNetworkLocation(Location location) {
		// nothing yet
	}

	/**
	 * Set only when waiting for a GPS fix; whether it is still showing tells onNewGPSLocation that
	 * a request is pending.
	 */
	private ProgressDialog mGpsProgressDialog;

	@Override
	public void onNewGPSLocation(Location location) {
		if (location != null) {
			// A fix that arrives after the dialog was cancelled is ignored, and dismissing here
			// means a second fix applies nothing, so each request yields at most one waypoint.
			if (mGpsProgressDialog != null && mGpsProgressDialog.isShowing()) {
				mGpsProgressDialog.dismiss();
				RoutingAddress waypoint = new RoutingAddress(Locale.getDefault());
				waypoint.setLatitude(location.getLatitude());
				waypoint.setLongitude(location.getLongitude());
				waypoint.setFeatureName(getString(R.string.Aktuelle_Position));
				// Unregisters before applying so no further fixes arrive for this request.
				LocationManagement.instance().removeLocationListener(this);
				applyWayPoint(waypoint);
			}
		}
	}

	private void applyWayPoint(RoutingAddress waypoint) {
		if (waypoint != null && mListener != null) {
			mListener.onLocationSelected(waypoint);
		}
	}

	/**
	 * Hides the keyboard in every case; empty text sends no request.
	 */
	private void searchLocation() {
		// hide soft keyboard, if it is opened
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mLocationEdit.getWindowToken(), 0);

		// send a forward geocode request if user has entered a location
		if (mLocationEdit.getText().length() > 0)
			new MyGeocoderTask(getActivity()).execute(mLocationEdit.getText().toString());
	}

	/**
	 * A cached location is applied at once. Otherwise, if GPS is enabled, a cancellable progress
	 * dialog is shown and accurate tracking starts with this fragment as listener, and
	 * onNewGPSLocation completes the selection.
	 */
	private void useCurrentPosition() {
		if (LocationManagement.instance().hasLastKnownLocation()) {
			RoutingAddress location = Convert
					.toRoutingAddress(LocationManagement.instance().getLastKnownLocation());
			location.setFeatureName(getString(R.string.Aktuelle_Position));
			applyWayPoint(location);
		} else {
			if (!LocationManagement.instance().isGpsProviderEnabled()) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_,
						Toast.LENGTH_LONG).show();
			} else {
				// Cancelling the dialog unregisters the fragment, so a later fix is not delivered
				// to it.
				mGpsProgressDialog = ProgressDialog.show(getActivity(), "",
						getString(R.string._GPS_wird_abgefragt___), true, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								LocationManagement.instance().removeLocationListener(
										LocationSelectionFragment.this);
							}
						});

				LocationManagement.instance().enableAccurateTracking(this);
			}
		}
	}
}
