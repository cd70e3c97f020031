/*
 * Shows turn-by-turn route guidance over a map: the activity hosts a map fragment found by the
 * "basemap" tag and a RouteGuidanceBackendFragment, and receives IRouteGuidanceListener callbacks
 * from that backend. The backend decides what to show, calls the draw methods to add or update
 * polylines and markers on the map, and calls the apply methods to fill the turn panel and the
 * summary panel. Map objects are kept in fields so later calls can update or remove them. The
 * moving objects are removed in onStop and redrawn by the backend's refreshMap from onResume.
 * Tapping the summary panel cycles through SummaryMode values and re-renders the last
 * GuidanceState.
 */
package de.mirorix.routeguidance;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.activities.ActionBarFragmentActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.framework.Action;
import de.mirorix.maps.MapAccess;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.UnitUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteGuidanceActivity extends ActionBarFragmentActivity implements BaseMapFragment.MapFragmentContainerHolder, IRouteGuidanceListener {
	/**
	 * Bundle key for the SummaryMode name; only the mode is saved by the activity, while the
	 * guidance data stays in the retained backend fragment.
	 */
	private static final String SUMMARY_MODE_KEY = "summarymode";
	/**
	 * Used both when adding the map fragment and in getMapFragment to look it up again.
	 */
	private static final String BASEMAP_TAG = "basemap";

	private Polyline mGeometryPolyline;
	private Polyline mBeelinePolyline;
	private Polyline mLegPolyline;
	private Marker mMyLocation;
	/**
	 * Crossing markers from drawCrossings; each non-null call replaces all of them.
	 */
	private List<Marker> mMarkers;
	private ProgressDialog mProgressDialog;
	private ImageView mDirectionImage;
	private TextView mMetersToNextTurn;
	private TextView mUnitOfMetersToNextTurn;
	private TextView mMetersToTurnAfterNext;
	private LinearLayout mNextDirectionLayout;
	private ImageView mNextDirectionImage;
	private LinearLayout mSummaryLayout;
	private TextView mSummaryDistance;
	private TextView mSummaryDistanceDescription;
	private TextView mSummaryDuration;
	private TextView mSummaryDurationDescription;
	/**
	 * Selects which figures the summary shows; it starts at ALL and is put back from the saved
	 * state after recreation.
	 */
	private SummaryMode mSummaryMode;
	/**
	 * Last state pushed by the backend, kept so a mode change can render it again; null until the
	 * first applyGuidanceState.
	 */
	private GuidanceState mGuidanceState;

	@Override
	protected void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);

		setContentView(R.layout.route_guidance_activity);

		// keep device always awake
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mMarkers = new ArrayList<Marker>();

		mDirectionImage = (ImageView) findViewById(R.id.directionImage);
		mMetersToNextTurn = (TextView) findViewById(R.id.metersToNextTurn);
		mUnitOfMetersToNextTurn = (TextView) findViewById(R.id.unitOfMetersToNextTurn);
		mNextDirectionLayout = (LinearLayout) findViewById(R.id.nextDirectionLayout);
		mNextDirectionImage = (ImageView) findViewById(R.id.nextDirectionImage);
		mMetersToTurnAfterNext = (TextView) findViewById(R.id.metersToTurnAfterNext);

		mSummaryLayout = (LinearLayout) findViewById(R.id.routeguidance_summary_layout);
		mSummaryDistance = (TextView) findViewById(R.id.routeguidance_summary_distance);
		mSummaryDistanceDescription = (TextView) findViewById(R.id.routeguidance_summary_distance_description);
		mSummaryDuration = (TextView) findViewById(R.id.routeguidance_summary_duration);
		mSummaryDurationDescription = (TextView) findViewById(R.id.routeguidance_summary_duration_description);

		// Fragments are created only on a fresh start; after recreation the fragment manager
		// restores them, so adding them again would duplicate them.
		if (instanceState == null) {
			RouteGuidanceBackendFragment backend = new RouteGuidanceBackendFragment();
			Bundle inputArguments = getIntent().getBundleExtra("guidanceinput");
			// The input is parsed here only to pass its offline flag to the map; the backend reads
			// the same bundle as its own arguments.
			GuidanceInput input = GuidanceInput.loadFromBundle(inputArguments);
			backend.setArguments(inputArguments);
			addFragment(backend);

			Bundle args = new Bundle();
			args.putBoolean("hide_position", true);
			args.putBoolean("offline_mode", input.isSavedOffline());
			args.putString("tracking_mode", BaseMapFragment.LocationTrackingMode.ROUTE_GUIDANCE.name());
			args.putBoolean("hide_content_panel", true);
			BaseMapFragment mapFragment = new BaseMapFragment();
			mapFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.baseMapFragmentContainer, mapFragment, BASEMAP_TAG).commit();
		}

		// The summary starts at ALL even when state was saved; onRestoreInstanceState later sets
		// the saved mode.
		mSummaryMode = SummaryMode.ALL;
		updateSummary();
		mSummaryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A tap moves to the next mode; the labels change at once, but the values are
				// rendered again only once a GuidanceState has arrived.
				mSummaryMode = mSummaryMode.getNext();
				updateSummary();
				if (mGuidanceState != null) {
					applyGuidanceState(mGuidanceState);
				}
			}
		});

		// Without a header extra, the title falls back to the A_nach_B string resource.
		String title = getIntent().getStringExtra("headerText");
		if (title == null) {
			title = getString(R.string.A_nach_B);
		}
		setActionBarTitle(title);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return to the foreground: the dialog comes back if the route is still
		// being computed, and the backend redraws the route, the crossings and the parts that
		// onStop removed.
		forceMyLocationToBeOnTop();
		showProgress(getBackend().isInProgress());

		// full refresh of current route info
		getBackend().refreshMap();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString(SUMMARY_MODE_KEY, mSummaryMode.name());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This callback gets a bundle only when one was saved, so the key is present; if no state
		// has reached this instance yet, the values wait for the backend's next
		// applyGuidanceState.
		mSummaryMode = SummaryMode.valueOf(savedInstanceState.getString(SUMMARY_MODE_KEY));
		updateSummary();
		if (mGuidanceState != null) {
			applyGuidanceState(mGuidanceState);
		}
	}

	@Override
	protected void onStop() {
		// The user marker, beeline and nearest leg change with each position and are removed while
		// stopped; the route and crossing markers stay on the map until onDestroy.
		clearBeelinePolyline();
		clearMyLocation();
		clearLegPolyline();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		clearGeometryPolyline();
		clearMarkers();
		clearProgressDialog();
		Log.e(getClass(), "onDestroy() removed polyline and circles");

		super.onDestroy();
	}

	@Override
	public boolean mapAvailable() {
		// True only when the map fragment exists and its map reports available; the backend checks
		// this before drawing, since getMap() returns null otherwise.
		return getMap() != null;
	}

	@Override
	public void refreshMap() {
		// Called by the backend after a full redraw; only the map padding depends on this
		// activity's own views.
		setGoogleLogoPadding();
	}

	@Override
	public void showProgress(final boolean value) {
		// The dialog is created lazily and reused while it is shown, and cancelling it finishes
		// the activity. Hiding it dismisses and drops the dialog, so the next show builds a new
		// one.
		if (value) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string._Ihre_Route_wir_berechnet___));
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} else {
			clearProgressDialog();
		}
	}

	@Override
	public void drawRoute(PolylineOptions route) {
		// The old route line is removed first so each call leaves one route polyline on the map.
		clearGeometryPolyline();
		mGeometryPolyline = getMap().addPolyline(route);
	}

	@Override
	public void drawCrossings(ArrayList<MarkerOptions> crossings) {
		// A null list keeps the current markers; a non-null list, even an empty one, replaces all
		// of them.
		if (crossings != null) {
			clearMarkers();
			for (MarkerOptions markerOptions : crossings) {
				mMarkers.add(getMap().addMarker(markerOptions));
			}
		}
	}

	@Override
	public void drawBeeline(PolylineOptions beeline) {
		// An existing beeline is reused by copying the new points into it, so only the first call
		// adds a polyline; null removes it.
		if (beeline != null) {
			if (mBeelinePolyline != null) {
				mBeelinePolyline.setPoints(beeline.getPoints());
			} else {
				clearBeelinePolyline();
				mBeelinePolyline = getMap().addPolyline(beeline);
			}
		} else {
			clearBeelinePolyline();
		}
	}

	@Override
	public void drawMyLocation(MarkerOptions myLocation) {
		if (myLocation != null) {
			// An existing marker is updated in place (position, icon, rotation) instead of being
			// added again.
			if (mMyLocation != null) {
				mMyLocation.setPosition(myLocation.getPosition());
				mMyLocation.setIcon(myLocation.getIcon());
				mMyLocation.setRotation(myLocation.getRotation());
			} else {
				mMyLocation = getMap().addMarker(myLocation);
			}
			// Each update moves the camera to the user and reopens the marker's info window.
			getMap().animateTo(mMyLocation.getPosition());
			mMyLocation.showInfoWindow();
		} else {
			clearMyLocation();
		}
	}

	@Override
	public void drawLeg(PolylineOptions leg) {
		if (leg != null) {
			if (mLegPolyline != null) {
				mLegPolyline.setPoints(leg.getPoints());
			} else {
				clearLegPolyline();
				mLegPolyline = getMap().addPolyline(leg);
			}
		} else {
			clearLegPolyline();
		}
	}

	@Override
	public void applyNoGpsWarning() {
		// The change goes through Action.executeDelayed with a condition that the views have been
		// looked up. The warning text goes into the unit view while the number view and the
		// next-turn row are hidden; applyDistance makes the number visible again.
		Action.executeDelayed(new Action.ICondition() {
			@Override
			public boolean accept() {
				return mDirectionImage != null;
			}
		}, new Runnable() {
			@Override
			public void run() {
				mDirectionImage.setImageResource(R.drawable.routeguidance_warning);
				mMetersToNextTurn.setVisibility(View.GONE);
				mUnitOfMetersToNextTurn.setText(R.string.Kein_GPS_Signal);
				mNextDirectionLayout.setVisibility(View.GONE);
				setGoogleLogoPadding();
			}
		});
	}

	@Override
	public void applyLeavedRouteWarning(final UnitUtils.IValueWithUnit distance) {
		// Unlike the GPS warning, the next-turn row stays visible: its text shows the distance
		// back to the route and its turn icon is hidden.
		Action.executeDelayed(new Action.ICondition() {
			@Override
			public boolean accept() {
				return mDirectionImage != null;
			}
		}, new Runnable() {
			@Override
			public void run() {
				mDirectionImage.setImageResource(R.drawable.routeguidance_warning);
				mMetersToNextTurn.setVisibility(View.GONE);
				mUnitOfMetersToNextTurn.setText(R.string.nicht_auf_der_Route);
				mNextDirectionLayout.setVisibility(View.VISIBLE);
				mMetersToTurnAfterNext.setText(distance.getValueWithUnit());
				mNextDirectionImage.setVisibility(View.GONE);
				setGoogleLogoPadding();
			}
		});
	}

	@Override
	public void applyDistance(final UnitUtils.IValueWithUnit distance) {
		// A null distance leaves the panel unchanged. The value and the unit go to separate views,
		// and the number view is shown again after a warning hid it.
		if (mMetersToNextTurn != null && distance != null) {
			mMetersToNextTurn.setVisibility(View.VISIBLE);
			mMetersToNextTurn.setText(distance.getValue());
			mUnitOfMetersToNextTurn.setText(distance.getUnit());
			setGoogleLogoPadding();
		}
	}

	@Override
	public void applyNextDistance(final UnitUtils.IValueWithUnit distance) {
		// A null distance hides the whole second row; in both cases the map padding follows the
		// row's new size.
		if (mMetersToTurnAfterNext != null) {
			if (distance != null) {
				mNextDirectionLayout.setVisibility(View.VISIBLE);
				mMetersToTurnAfterNext.setText(distance.getValueWithUnit());
			} else {
				mNextDirectionLayout.setVisibility(View.GONE);
			}
			setGoogleLogoPadding();
		}
	}

	@Override
	public void applyDirection(final Direction direction) {
		if (mDirectionImage != null && direction != null) {
			mDirectionImage.setImageResource(direction.getDrawableResId());
		}
	}

	@Override
	public void applyNextDirection(final Direction direction) {
		// A null direction leaves the icon as it is, so an icon hidden by the left-route warning
		// stays hidden.
		if (mNextDirectionImage != null && direction != null) {
			mNextDirectionImage.setVisibility(View.VISIBLE);
			mNextDirectionImage.setImageResource(direction.getDrawableResId());
			setGoogleLogoPadding();
		}
	}

	@Override
	public void applyGuidanceState(final GuidanceState state) {
		// The state is stored before the mode check so a later mode change can render it; the
		// description labels are set separately by updateSummary.
		mGuidanceState = state;
		if (mSummaryMode != null) {
			mSummaryDistance.setText(state.getSummaryDistance(mSummaryMode));
			mSummaryDuration.setText(state.getSummaryTime(mSummaryMode));
		}
	}

	@Override
	public void onFragmentFullscreenToggled(final boolean fullscreenEnabled) {
		if (fullscreenEnabled) {
			hideActionBar();
		} else {
			showActionBar();
		}
	}

	@Override
	public void onCompassToggled(final boolean enabled) {
		if (enabled) {
			hideActionBar();
		} else if (getMapFragment().isFullscreenEnabled()) {
			getMapFragment().toggleFullscreen();
		} else {
			showActionBar();
		}
	}

	@Override
	public void onSelectedLayerChanged() {
	}

	private void setGoogleLogoPadding() {
		// The map gets equal top and bottom padding. When the next-turn row shows something, the
		// padding waits until the row has a measured height and becomes that height plus 25 dp,
		// e.g. a 120 px row at 2 px per dp gives 120 + 50 = 170 px; otherwise it is a fixed 25 dp.
		if (mNextDirectionLayout != null && mapAvailable()) {
			// The row counts as shown only if it is not gone and its text or its icon is not gone;
			// the left-route warning hides only the icon, so the row still counts.
			boolean showNextDirection = mNextDirectionLayout.getVisibility() != View.GONE;
			showNextDirection &= mMetersToTurnAfterNext.getVisibility() != View.GONE || mNextDirectionImage.getVisibility() != View.GONE;

			if (showNextDirection) {
				Action.executeDelayed(new Action.ICondition() {
					@Override
					public boolean accept() {
						return mapAvailable() && mNextDirectionLayout != null && mNextDirectionLayout.getHeight() > 0;
					}
				}, new Runnable() {
					@Override
					public void run() {
						getMap().setPaddingPxTopAndBottom(
								mNextDirectionLayout.getHeight() + DimensionUtils.dpToPx(RouteGuidanceActivity.this, 25));
					}
				});
			} else {
				getMap().setPaddingDpTopAndBottom(25);
			}
		}
	}

	private void updateSummary() {
		// Only the description labels depend on the mode here; the numbers come from the
		// GuidanceState for the same mode in applyGuidanceState.
		switch (mSummaryMode) {
			case ALL:
				mSummaryDistanceDescription.setText(R.string.Streckenlaenge);
				mSummaryDurationDescription.setText(R.string.Gesamtdauer);
				break;
			case PAST:
				mSummaryDistanceDescription.setText(R.string.Zurueckgelegt);
				mSummaryDurationDescription.setText(R.string.Zeit);
				break;
			case REMAINING:
				mSummaryDistanceDescription.setText(R.string.Verbleibend);
				mSummaryDurationDescription.setText(R.string.Zeit);
				break;
		}
	}

	/**
	 * Each clear helper removes the map object and nulls the field, so a second call does nothing
	 * and the next draw adds a new object.
	 */
	private void clearGeometryPolyline() {
		if (mGeometryPolyline != null) {
			mGeometryPolyline.remove();
			mGeometryPolyline = null;
		}
	}

	private void clearBeelinePolyline() {
		if (mBeelinePolyline != null) {
			mBeelinePolyline.remove();
			mBeelinePolyline = null;
		}
	}

	private void clearMyLocation() {
		if (mMyLocation != null) {
			mMyLocation.remove();
			mMyLocation = null;
		}
	}

	private void clearLegPolyline() {
		if (mLegPolyline != null) {
			mLegPolyline.remove();
			mLegPolyline = null;
		}
	}

	/**
	 * Markers are removed from the map and the list is emptied, but the list itself is kept.
	 */
	private void clearMarkers() {
		if (mMarkers != null) {
			for (Marker marker : mMarkers) {
				marker.remove();
			}
			mMarkers.clear();
		}
	}

	private void clearProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private MapAccess getMap() {
		// Returns null when the fragment is not found or its map is not ready, so code outside the
		// backend's mapAvailable() check must test the result.
		return getMapFragment() != null && getMapFragment().getMap().mapAvailable() ? getMapFragment().getMap() : null;
	}

	private BaseMapFragment getMapFragment() {
		return (BaseMapFragment) getSupportFragmentManager().findFragmentByTag(BASEMAP_TAG);
	}

	private RouteGuidanceBackendFragment getBackend() {
		return getFragment(RouteGuidanceBackendFragment.class);
	}

	private void forceMyLocationToBeOnTop() {
		// Once a map exists, setMarkerToBeOnTop gets a holder that reads mMyLocation on each call
		// rather than at registration. It therefore sees markers drawn, replaced or cleared later,
		// and returns null before the first one is drawn.
		Action.executeDelayed(new Action.ICondition() {
			@Override
			public boolean accept() {
				return getMap() != null;
			}
		}, new Runnable() {
			@Override
			public void run() {
				getMap().setMarkerToBeOnTop(RouteGuidanceActivity.this, new MapAccess.MarkerHolder() {
					@Override
					public Marker getMarker() {
						return mMyLocation;
					}
				});
			}
		});
	}
}
