/*
 * Lets the user choose a start point A and an end point B, shows both and the route between them
 * on a map, and can start route guidance. A headless AToBBackendFragment holds the waypoints and
 * does address resolution and routing. The activity passes text input and map events to it and
 * applies what comes back through applyGeocodedWaypoints and applyRoute, which update the markers,
 * the input fields and the drawn route. Both fragments are created only on a fresh start and are
 * looked up by tag afterwards. The typed names and whether the guidance button was visible survive
 * recreation through the instance state.
 */
package de.mirorix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.MarkerOptions;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.fragments.AToBBackendFragment;
import de.mirorix.fragments.AToBMapFragment;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.MarkerMapFragment;
import de.mirorix.maps.MapGeocodingResult;
import de.mirorix.maps.MapRoutingResult;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.routeguidance.GuidanceInput;
import de.mirorix.routeguidance.RouteGuidanceActivity;
import de.mirorix.routing.Routing;
import de.mirorix.views.ClearableEditText;
import de.mirorix.views.ListButton;

import java.util.ArrayList;

public class AToBActivity extends ActionBarFragmentActivity implements BaseMapFragment.MapFragmentContainerHolder, AToBBackendFragment.AToBRoutingListener {

	/**
	 * Set as view tags on the two input fields and compared with the titles that map events pass
	 * back, so any title other than "A" is treated as B.
	 */
	private static final String TAG_WAYPOINT_B = "B";
	private static final String TAG_WAYPOINT_A = "A";

	/**
	 * Fragment tag used when the map fragment is added in onCreate and again when
	 * getAToBMapFragment looks it up.
	 */
	private static final String ATOBMAP_TAG = "atobmap";

	/**
	 * Key for the Intent string extra holding the selected routing network
	 */
	public static final String INTENT_KEY_A_TO_B_ROUTINGNETWORK = "a_to_b_routingnetwork";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState.
	 */
	private static final String WAYPOINT_NAME_A = "waypoint_name_a";
	private static final String WAYPOINT_NAME_B = "waypoint_name_b";
	private static final String IS_IN_NAVIGATION_MODE = "is_in_navigation_mode";

	private ClearableEditText mEditA;
	private ClearableEditText mEditB;
	private LinearLayout mInputLayout;
	private RelativeLayout mDescriptionLayout;
	private ListButton mStartNavigationButton;

	@Override
	protected void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);

		setContentView(R.layout.atob_activity);

		mEditA = (ClearableEditText) findViewById(R.id.atob_start_input);
		mEditA.setTag(TAG_WAYPOINT_A);
		mEditA.setInlineText(R.string.A);

		mEditB = (ClearableEditText) findViewById(R.id.atob_end_input);
		mEditB.setTag(TAG_WAYPOINT_B);
		mEditB.setInlineText(R.string.B);

		mInputLayout = (LinearLayout) findViewById(R.id.atob_input_layout);
		mDescriptionLayout = (RelativeLayout) findViewById(R.id.atob_description_layout);

		mStartNavigationButton = (ListButton) findViewById(R.id.atob_start_navigation_button);
		// Guidance is built from the backend's current routing result. The button is visible only
		// after updateNavigationState saw a route and guidance support.
		mStartNavigationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(AToBActivity.this, RouteGuidanceActivity.class);
				intent.putExtra("guidanceinput", GuidanceInput.createBundle(getBackend().getRoutingResult()));
				startActivity(intent);
			}
		});

		// After recreation the fragment manager restores both fragments itself, so adding them
		// again would create a second copy under the same tag.
		if (instanceState == null) {
			addFragment(new AToBBackendFragment());

			getSupportFragmentManager().beginTransaction().add(R.id.atob_mapfragmentcontainer, new AToBMapFragment(), ATOBMAP_TAG).commit();
		}

		// One listener serves both fields; the tag it receives tells which waypoint is affected.
		final ClearableEditText.ClearableEditTextListener clearListener = new ClearableEditText.ClearableEditTextListener() {

			@Override
			public void onTextChanged() {}

			@Override
			public void onCleared(IBinder windowToken, String tag) {
				hideKeyboard(windowToken);
				// Clearing a field removes that waypoint from the backend by setting it to null.
				applyWaypoint(tag, null);
			}

			@Override
			public void onSearchRequested(IBinder windowToken, String tag, String searchRequest) {
				hideKeyboard(windowToken);
				// The tag tells the backend which waypoint the search text is for.
				getBackend().resolveAddress(tag, searchRequest);
			}
		};

		mEditA.addClearListener(clearListener);
		mEditB.addClearListener(clearListener);

		// Falls back to the default title when the caller passes no header text.
		String headerText = getIntent().getStringExtra("headerText");
		if (headerText == null) {
			headerText = getString(R.string.A_nach_B);
		}
		this.setActionBarTitle(headerText);

		// Null when the intent has no such extra; it is passed on unchanged.
		String routingNetworkId = getIntent().getStringExtra(INTENT_KEY_A_TO_B_ROUTINGNETWORK);
		Routing.setSelectedRoutingNetwork(routingNetworkId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Brings the progress indicator back in line with the backend, whose state can change
		// while the activity is paused.
		showProgress(getBackend().isInProgress());
	}

	/**
	 * Index 0 is waypoint A and index 1 is waypoint B, and either may be null. The array needs at
	 * least two entries, or reading index 1 throws. Markers are rebuilt from the non-null entries
	 * only, so a result {a, null} shows one marker and fills only field A.
	 */
	@Override
	public void applyGeocodedWaypoints(MapGeocodingResult[] geocodingResults) {
		final ArrayList<MarkerOptions> markerInfo = new ArrayList<MarkerOptions>();
		for (int i = 0; i < geocodingResults.length; i++) {
			if (geocodingResults[i] != null)
				markerInfo.add(geocodingResults[i].getMarkerOptions());
		}

		getAToBMapFragment().updateMarkers(markerInfo);
		if (geocodingResults[0] != null) {
			hideKeyboard(mEditA.getWindowToken());
			mEditA.setText(geocodingResults[0].getReadableAddressName());
		}
		if (geocodingResults[1] != null) {
			hideKeyboard(mEditB.getWindowToken());
			mEditB.setText(geocodingResults[1].getReadableAddressName());
		}
	}

	@Override
	public void applyRoute(MapRoutingResult routingResult) {
		// A null route hides the guidance button and shows the description panel, and the map also
		// receives null, which clears the route there.
		updateNavigationState(routingResult != null);
		getAToBMapFragment().applyRoute(routingResult);
	}
	
	@Override
	public void onMapRefreshRequested() {
		getBackend().loadWaypointsAndRoute();
	}

	/**
	 * Fullscreen hides both the action bar and the input row so the map gets the whole screen.
	 */
	@Override
	public void onFragmentFullscreenToggled(boolean toggled) {
		if (toggled) {
			hideActionBar();
			mInputLayout.setVisibility(View.GONE);
		} else {
			showActionBar();
			mInputLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the compass is switched off while the map is fullscreen, fullscreen is left through
	 * toggleFullscreen instead of showing the bars directly.
	 */
	@Override
	public void onCompassToggled(boolean toggled) {
		if (toggled) {
			hideActionBar();
			mInputLayout.setVisibility(View.GONE);
		} else if (getMapFragment().isFullscreenEnabled()) {
			getMapFragment().toggleFullscreen();
		} else {
			showActionBar();
			mInputLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSelectedLayerChanged() {
	}

	@Override
	public void onNewWaypointRequested(RoutingAddress address) {
		getBackend().setNewWaypoint(address);
	}

	/**
	 * Any title other than "A" changes waypoint B.
	 */
	@Override
	public void onWaypointChangeRequested(RoutingAddress address, String title) {
		if (title.equals(TAG_WAYPOINT_A)) {
			getBackend().setA(address);
		} else {
			getBackend().setB(address);
		}
	}

	@Override
	public void onWaypointDeletionRequested(String title) {
		// The route is dropped first because it loses an endpoint; then the matching field is
		// cleared and that waypoint is set to null.
		applyRoute(null);
		if (title.equals(TAG_WAYPOINT_A)) {
			mEditA.clearText();
			getBackend().setA(null);
		} else {
			mEditB.clearText();
			getBackend().setB(null);
		}
	}

	@Override
	public void showProgress(boolean inprogress) {
		// The tag lookup returns null when no map fragment is attached, and no progress is shown
		// then.
		if (getAToBMapFragment() != null) {
			getAToBMapFragment().showProgress(inprogress);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString(WAYPOINT_NAME_A, mEditA.getText());
		outState.putString(WAYPOINT_NAME_B, mEditB.getText());
		// Navigation mode is not stored separately; it is read from the guidance button's
		// visibility.
		outState.putBoolean(IS_IN_NAVIGATION_MODE, mStartNavigationButton.getVisibility() == View.VISIBLE);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Re-applies the field texts and button state from the keys written in
		// onSaveInstanceState.
		super.onRestoreInstanceState(savedInstanceState);
		mEditA.setText(savedInstanceState.getString(WAYPOINT_NAME_A));
		mEditB.setText(savedInstanceState.getString(WAYPOINT_NAME_B));
		updateNavigationState(savedInstanceState.getBoolean(IS_IN_NAVIGATION_MODE));
	}

	private void applyWaypoint(String title, RoutingAddress address) {
		if (title.equals(TAG_WAYPOINT_A)) {
			getBackend().setA(address);
		} else {
			getBackend().setB(address);
		}
	}

	/**
	 * The guidance button appears only when a route exists and the app supports guidance;
	 * otherwise the description panel takes its place.
	 */
	private void updateNavigationState(boolean routing) {
		if (routing && AppProperties.supportsRouteGuidance()) {
			mDescriptionLayout.setVisibility(View.GONE);
			mStartNavigationButton.setVisibility(View.VISIBLE);
		} else {
			mDescriptionLayout.setVisibility(View.VISIBLE);
			mStartNavigationButton.setVisibility(View.GONE);
		}
	}

	private void hideKeyboard(IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With HIDE_NOT_ALWAYS the keyboard stays open if it was originally shown with
		// SHOW_FORCED.
		imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private AToBMapFragment getAToBMapFragment() {
		return (AToBMapFragment) getSupportFragmentManager().findFragmentByTag(ATOBMAP_TAG);
	}

	private MarkerMapFragment getMapFragment() {
		return (MarkerMapFragment) getSupportFragmentManager().findFragmentByTag("markermap");
	}

	/**
	 * Found by its class name, which is the tag addFragment uses.
	 */
	private AToBBackendFragment getBackend() {
		return getFragment(AToBBackendFragment.class);
	}

}
