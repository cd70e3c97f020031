package de.mirorix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.clustering.MapClusterEngine;
import de.mirorix.clustering.QuadTreeNode;
import de.mirorix.images.MarkerIconFactory;
import de.mirorix.location.LocationFormat;
import de.mirorix.location.LocationManagement;
import de.mirorix.maps.CompassLayer;
import de.mirorix.maps.MainMapLayer;
import de.mirorix.maps.MapAccess;
import de.mirorix.maps.MapClusterInfoWindowClickListener;
import de.mirorix.maps.MapLayerContainer;
import de.mirorix.maps.MapLayerSelector;
import de.mirorix.maps.MapLayerSelectorQRCode;
import de.mirorix.maps.MapLayerSelectorUser;
import de.mirorix.maps.MapLayerType;
import de.mirorix.maps.MapPolygons;
import de.mirorix.maps.MapSelectionView;
import de.mirorix.maps.Polygon;
import de.mirorix.maps.Range;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.RoutingResultExtractor;
import de.mirorix.tileproviders.Overlay;
import de.mirorix.tileproviders.OverlayOptions;
import de.mirorix.utils.Convert;
import de.mirorix.utils.Log;
import de.mirorix.utils.NetworkConnectivityListener;
import de.mirorix.utils.NetworkUtils;
import de.mirorix.utils.OrientationUtils;
import de.mirorix.views.MapInfoWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Listens for location fixes and orientation sensor events, and answers the cluster info window
 * click listener for markers on this map.
 */
public class BaseMapFragment extends Fragment implements LocationManagement.OnNewLocationListener, SensorEventListener,
        MapClusterInfoWindowClickListener.ClusterInfoWindowOptionProvider {

    /**
     * Argument key holding the name of a LocationTrackingMode constant; it is read with valueOf,
     * so it must match a constant exactly.
     */
    public static final String TRACKING_MODE_KEY = "tracking_mode";
    /**
     * Argument key; when true, the zoom range offered to the map is capped at 16.
     */
    public static final String OFFLINE_MODE_KEY = "offline_mode";
    /**
     * Argument key; when true, the location button starts hidden and the map gets no top/bottom
     * padding on first map setup.
     */
    public static final String HIDE_POSITION_KEY = "hide_position";
    /**
     * Argument key; when true, the compass button starts hidden.
     */
    public static final String HIDE_COMPASS_KEY = "hide_compass";
    /**
     * Argument key; when true, updateMapContentPanel never creates the content panel fragment.
     */
    public static final String HIDE_CONTENT_PANEL_KEY = "hide_content_panel";

    /**
     * Location tracking states cycled by the location button; ROUTE_GUIDANCE is only entered
     * through the tracking mode argument.
     */
    public enum LocationTrackingMode {

        /**
         * No permanent location tracking.
         */
        NONE,

        /**
         * Permanently track current position.
         */
        TRACK,

        /**
         * Track current position and rotate by device course.
         */
        TRACK_N_ROTATE,

        /**
         * Show location while route guidance is active.
         */
        ROUTE_GUIDANCE;

        /**
         * Gives the state the location button moves to: NONE to TRACK to TRACK_N_ROTATE and back
         * to NONE, while ROUTE_GUIDANCE maps to itself so the button cannot leave route guidance.
         */
        public LocationTrackingMode getNext() {
            switch (this) {
                case NONE:
                    return TRACK;
                case TRACK:
                    return TRACK_N_ROTATE;
                case TRACK_N_ROTATE:
                    return NONE;
                case ROUTE_GUIDANCE:
                    return ROUTE_GUIDANCE;
                default:
                    return NONE;
            }
        }
    }

    /**
     * Child fragment tag of the elevation profile; its presence in the child fragment manager is
     * the only test for whether the profile is showing.
     */
    private static final String ELEVATIONPROFILE_TAG = "elevationprofile";

    /**
     * Info bar shown and filled by showInfoBar and hidden by hideInfoBar.
     */
    private RelativeLayout mInfoBar;
    private TextView mTextViewLeftInfoBar;
    private TextView mTextViewCenterInfoBar;
    private TextView mTextViewRightInfoBar;

    private ImageView mBtnLocation;
    private ImageView mBtnFullscreen;
    private ImageView mBtnCompass;
    /**
     * Extra button that becomes the elevation profile toggle; its tag marks that hideAllButtons
     * hid it while it was visible.
     */
    private ImageView mBtnAdditional;
    private ImageView mBtnLayer;

    private TextView mTextViewLocationDegrees;
    private TextView mTextViewMapScale;
    private ImageView mImageViewMapScale;
    private ImageView mImageViewMapLogo;
    private ImageView mImageTrackingCourse;

    /**
     * Created anew on each attach and bound to the map in onResume; released in onDestroyView.
     */
    private MapClusterEngine mClusterEngine;
    private LocationManagement mLocationManagement;

    private SensorManager mSensorManager;

    /**
     * True while the compass layer view is the last child of this fragment's root view.
     */
    private boolean mCompassViewEnabled = false;
    private boolean mFullscreenEnabled = false;
    private boolean mOfflineMode;
    /**
     * Ensures the slow network dialog is offered at most once per fragment instance; reset only in
     * onCreate.
     */
    private boolean mBadNetworkMessageAppeared;

    /**
     * Set when no GoogleMap can be obtained in onResume; after that the fragment view holds only
     * the install prompt.
     */
    private boolean mPlayServicesMissing = false;

    private MapAccess mMap;
    private MapLayerContainer mMapLayerContainer;

    private MapFragmentContainerHolder mMapFragmentHolder;

    private LocationTrackingMode mLocationTrackingMode;

    /**
     * Tile overlays currently added to the map; owned here so clearTileOverlays can remove each
     * one before layers are rebuilt or the fragment pauses.
     */
    private List<Overlay> mTileOverlays;

    private NetworkConnectivityListener mNetworkListener;

    /**
     * Keeps the camera jump to the starting point to the first resume of this instance, so later
     * resumes keep the user's view.
     */
    private boolean mCameraInitialized = false;

    @Override
    public void onCreate(Bundle instanceState) {
        // Chooses the initial map layer only on a fresh start; when state is restored the shared
        // layer container keeps its current selection.
        super.onCreate(instanceState);

        mTileOverlays = new ArrayList<>();
        // The layer container is a shared instance, so the selection it holds is the same one read
        // by organizeLayers, setCopyright and the zoom range callback.
        mMapLayerContainer = MapLayerContainer.instance();

        if (instanceState == null) {
            // Defaults to the user's layer choice; a QR code argument replaces it only when that
            // selector reports it can handle the content.
            MapLayerSelector layerSelector = new MapLayerSelectorUser();
            if (getArguments() != null && getArguments().containsKey("qrCodeContent")) {
                String qrCodeContent = getArguments().getString("qrCodeContent");
                MapLayerSelectorQRCode qrCodeLayerSelector = new MapLayerSelectorQRCode(qrCodeContent);
                if (qrCodeLayerSelector.supportsContent()) {
                    layerSelector = qrCodeLayerSelector;
                }
            }
            mMapLayerContainer.applyMapLayerSelector(layerSelector);
        }

        mLocationManagement = LocationManagement.instance();

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        mBadNetworkMessageAppeared = false;
        // The listener is only started in onResume when offline saving is available; a bad
        // connection then offers offline mode through the dialog.
        mNetworkListener = new NetworkConnectivityListener(new NetworkConnectivityListener.OnNetworkStateChangedListener() {
            @Override
            public void onBadNetworkConnection() {
                showBadNetworkMessage();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
        final View view = inflater.inflate(R.layout.mapfragment_container, container, false);
        Log.d(getClass(), "OnCreateView BaseMapFragment");

        mInfoBar = (RelativeLayout) view.findViewById(R.id.infoBarMap);
        mTextViewLeftInfoBar = (TextView) view.findViewById(R.id.textViewLeftInfoBarMap);
        mTextViewCenterInfoBar = (TextView) view.findViewById(R.id.textViewCenterInfoBarMap);
        mTextViewRightInfoBar = (TextView) view.findViewById(R.id.textViewRightInfoBarMap);

        mBtnLocation = (ImageView) view.findViewById(R.id.btnLocation);
        mBtnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances the mode, applies its sensor and tracking side effects, and then hands
                // the possibly reset mode to the map; enableAccurateTracking may have fallen back
                // to NONE by then.
                mLocationTrackingMode = mLocationTrackingMode.getNext();
                updateTrackingMode();

                mMap.initLocationOnMap(mLocationTrackingMode);
            }
        });

        mBtnFullscreen = (ImageView) view.findViewById(R.id.btnFullscreen);
        mBtnFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });

        mBtnCompass = (ImageView) view.findViewById(R.id.btnCompass);
        mBtnCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCompassView();
            }
        });

        mBtnLayer = (ImageView) view.findViewById(R.id.btnLayer);
        mBtnLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayerSelectionDialog();
            }
        });

        mBtnAdditional = (ImageView) view.findViewById(R.id.additionalButton);

        mTextViewLocationDegrees = (TextView) view.findViewById(R.id.tvLocationDegrees);
        mTextViewMapScale = (TextView) view.findViewById(R.id.tvMapScale);
        mImageViewMapScale = (ImageView) view.findViewById(R.id.imgMapScale);
        mImageViewMapLogo = (ImageView) view.findViewById(R.id.imgMapLogo);
        mImageTrackingCourse = (ImageView) view.findViewById(R.id.imgLocationCourse);

        mOfflineMode = false;
        mLocationTrackingMode = LocationTrackingMode.NONE;

        if (getArguments() != null) {
            mBtnLocation.setVisibility(getArguments().getBoolean(HIDE_POSITION_KEY, false) ? View.GONE : View.VISIBLE);
            mBtnCompass.setVisibility(getArguments().getBoolean(HIDE_COMPASS_KEY, false) ? View.GONE : View.VISIBLE);

            // A missing key reads as false, so offline mode is off unless the caller asks for it.
            mOfflineMode = getArguments().getBoolean(OFFLINE_MODE_KEY);
            if (getArguments().containsKey(TRACKING_MODE_KEY)) {
                // An unknown name makes valueOf throw IllegalArgumentException, and a missing
                // string value makes it throw NullPointerException.
                mLocationTrackingMode = LocationTrackingMode.valueOf(getArguments().getString(TRACKING_MODE_KEY));
            }
        }

        // Runs here so the content panel exists before the map is resumed; it uses the layer
        // selected in onCreate.
        updateMapContentPanel();

        FrameLayout mapContainer = (FrameLayout) view.findViewById(R.id.mapFragmentContainer);
        ((ViewGroup) view).requestTransparentRegion(mapContainer);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // After a configuration change the child fragment manager restores the map fragment under
        // its tag, so a new one is added only when none is found.
        FragmentManager fManager = getChildFragmentManager();
        Fragment mapFragment = fManager.findFragmentByTag("mapFragment");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fManager.beginTransaction().add(R.id.mapFragmentContainer, mapFragment, "mapFragment")
                    .commit();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A fresh map wrapper per attach starts without a GoogleMap, so onResume fetches one from
        // the child fragment.
        mMap = new MapAccess(activity);
        mClusterEngine = new MapClusterEngine();

        // The cast throws ClassCastException when the activity does not implement
        // MapFragmentContainerHolder.
        mMapFragmentHolder = (MapFragmentContainerHolder) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // First resume, or the first after a re-attach: the map must be fetched and configured
        // once; later resumes only restore what onPause removed.
        if (!mMap.mapAvailable()) {

            Log.e(getClass(), "mMap was null");

            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("mapFragment");

            mMap.setMap(mapFragment.getMap());

            // Leaves 85 dp above and below the map for the control buttons, or none when the
            // location button is hidden by the arguments.
            int paddingTopBottom = (mBtnLocation.getVisibility() == View.VISIBLE) ? 85 : 0;
            mMap.setPaddingDpTopAndBottom(paddingTopBottom);

            // Without Play Services no GoogleMap exists; the view is replaced by the install
            // prompt and the rest of the setup is skipped.
            if (!mMap.mapAvailable()) {
                Log.e(getClass(), "GoogleMap cant be obtained -> Google Play Services not installed.");
                mPlayServicesMissing = true;
                handleMissingPlayServices();
                return;
            }

            mMap.setLocationSource(mLocationManagement);

            // The zoom range follows the currently selected layer on every call. Example: a layer
            // range of 5 to 18 becomes 5 to 16 in offline mode, while 5 to 14 stays 5 to 14.
            mMap.setLayerInfo(new MapAccess.LayerInfo() {
                @Override
                public Range getZoomRange() {
                    MainMapLayer selectedLayer = mMapLayerContainer.getSelectedLayer();
                    Range zoomRange = selectedLayer.getZoomRangeLayered();
                    if (mOfflineMode) {
                        zoomRange = new Range(zoomRange.getMinimum(), Math.min(zoomRange.getMaximum(),
                                16));
                    }
                    return zoomRange;
                }
            });

            // Zoom changes also resize the scale text and recompute clusters; any camera move
            // refreshes the logo because it depends on both zoom and position.
            mMap.setCameraChangedListener(new MapAccess.CameraChangedListener() {
                @Override
                public void onZoomChanged() {
                    setCopyright();
                    updateMapScaleTextView();
                    mClusterEngine.updateClusters();
                }

                @Override
                public void onCameraChanged() {
                    setCopyright();
                    mClusterEngine.onMapAfterCameraChanged();
                }
            });
        } else {
            // onPause clears the location source, so it must be set again on every resume.
            mMap.setLocationSource(mLocationManagement);
        }

        // Runs on every resume, so the engine is bound to the current map wrapper and the click
        // listener uses this fragment for extra options and single-item clicks.
        mClusterEngine.init(mMap);
        mMap.setOnInfoWindowClickListener(new MapClusterInfoWindowClickListener(getActivity(), mClusterEngine, this));

        mLocationManagement.addLocationListener(this);

        if (getLastKnownLocation() != null) {
            updateLocationDegreesTextView(getLastKnownLocation());
        }

        // Rebuilds the base layer and tile overlays, which onPause removed.
        organizeLayers();

        // Posted so the scale image has been laid out and has a real width; before layout the
        // width is 0 and the text would read 0 m.
        mImageViewMapScale.post(new Runnable() {
            @Override
            public void run() {
                updateMapScaleTextView();
            }
        });

        // Re-applies the tracking mode on each resume because onStop unregistered the sensor
        // listener.
        updateTrackingMode();

        // Route guidance sets up its own camera; otherwise the starting point is shown only once
        // per fragment instance.
        if (mLocationTrackingMode == LocationTrackingMode.ROUTE_GUIDANCE) {
            mMap.initRouteGuidance();
        } else {
            if (!mCameraInitialized) {
                mCameraInitialized = true;
                mMap.moveCameraToStartingPoint();
            }
        }

        // The slow network check only applies when the app supports offline saving and the user
        // has not already switched offline mode on.
        if (AppProperties.getOfflineSettings().offlineSavingEnabled() && !Setting.map().offlineModeEnabled()) {
            if (NetworkUtils.isBadNetworkConnection()) {
                showBadNetworkMessage();
            } else {
                mNetworkListener.startListening(getActivity());
            }
        }

        Log.d(getClass(), "onResume()");
    }

    @Override
    public void onPause() {
        // Undoes the onResume registrations: network listener, location source and tile overlays,
        // which organizeLayers re-adds on the next resume.
        mNetworkListener.stopListening();
        mMap.setLocationSource(null);
        clearTileOverlays();

        Log.d(getClass(), "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        // Location and sensor listeners stay active until onStop, and onResume registers them
        // again through addLocationListener and updateTrackingMode.
        mLocationManagement.removeLocationListener(this);
        mSensorManager.unregisterListener(this);

        Log.d(getClass(), "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases cluster engine state and cached marker bitmaps together with the view; a new
        // view gets fresh markers after the next onResume.
        mClusterEngine.release();
        MarkerIconFactory.clearCachedBitmaps();

        Log.d(getClass(), "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onNewGPSLocation(Location location) {
        // Any mode other than NONE follows the user, so route guidance pans the camera too; the
        // coordinate text updates in every mode.
        if (mLocationTrackingMode != LocationTrackingMode.NONE) {
            mMap.animateTo(Convert.toLatLng(location));
        }
        updateLocationDegreesTextView(location);
    }

    /**
     * Network fixes only update the coordinate text and never move the camera.
     */
    @Override
    public void onNewNetworkLocation(Location location) {
        updateLocationDegreesTextView(location);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only TRACK_N_ROTATE rotates the map; values[0] of the orientation sensor is the azimuth
        // in degrees. The course image appears once the rotation animation ends, not when the mode
        // is entered.
        if (isResumed() && mLocationTrackingMode == LocationTrackingMode.TRACK_N_ROTATE) {
            mMap.updateSensorRotation(event.values[0], new MapAccess.OnAnimationFinishListener() {
                @Override
                public void onAnimationFinished() {
                    mImageTrackingCourse.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public boolean isFullscreenEnabled() {
        return mFullscreenEnabled;
    }

    /**
     * Switches the window fullscreen flag and the button icon, then tells the holder the new
     * state.
     */
    public void toggleFullscreen() {
        Activity activity = getActivity();
        if (!mFullscreenEnabled) {
            mBtnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Leaving fullscreen is refused while the elevation profile is shown in landscape,
            // matching onConfigurationChanged, which forces fullscreen in that case; the state and
            // holder stay unchanged.
            if (isElevationProfileFragmentShowing() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }
            mBtnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mFullscreenEnabled = !mFullscreenEnabled;
        mMapFragmentHolder.onFragmentFullscreenToggled(mFullscreenEnabled);
    }

    /**
     * Display infoBar and update its content.
     */
    public void showInfoBar(String leftInfoBar, String centerInfoBar, String rightInfoBar) {
        // The texts are replaced on every call, even when the bar is already visible.
        mTextViewLeftInfoBar.setText(leftInfoBar);
        mTextViewCenterInfoBar.setText(centerInfoBar);
        mTextViewRightInfoBar.setText(rightInfoBar);

        if (mInfoBar.getVisibility() == View.GONE) {
            mInfoBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide infoBar.
     */
    public void hideInfoBar() {
        if (mInfoBar.getVisibility() == View.VISIBLE) {
            mInfoBar.setVisibility(View.GONE);
        }
    }

    public MapAccess getMap() {
        return mMap;
    }

    public MapClusterEngine getClusterEngine() {
        return mClusterEngine;
    }

    public boolean playServicesMissing() {
        return mPlayServicesMissing;
    }

    private MapInfoWindow mInfoWindow;

    /**
     * Created lazily on first use and then reused for the lifetime of the fragment.
     */
    protected MapInfoWindow getInfoWindow() {
        if (mInfoWindow == null) {
            mInfoWindow = new MapInfoWindow(getActivity());
        }
        return mInfoWindow;
    }

    /**
     * Closes an open compass view first so its action bar and orientation changes are undone
     * before the buttons vanish.
     */
    protected void hideAllButtons() {
        if (mCompassViewEnabled) {
            toggleCompassView();
        }

        mBtnCompass.setVisibility(View.GONE);
        mBtnFullscreen.setVisibility(View.GONE);
        mBtnLocation.setVisibility(View.GONE);
        mBtnLayer.setVisibility(View.GONE);

        // The padding only reserved room for the buttons, so the map gets the whole area while
        // they are hidden.
        getMap().setPaddingDpTopAndBottom(0);

        if (mBtnAdditional.getVisibility() == View.VISIBLE) {
            // A true tag records that the additional button was visible, so showAllButtons
            // restores only a button that hideAllButtons hid.
            mBtnAdditional.setTag(true);
            mBtnAdditional.setVisibility(View.GONE);
        }
    }

    /**
     * Shows all four control buttons whatever the arguments hid earlier, and restores the 85 dp
     * padding set for them.
     */
    protected void showAllButtons() {
        mBtnCompass.setVisibility(View.VISIBLE);
        mBtnFullscreen.setVisibility(View.VISIBLE);
        mBtnLocation.setVisibility(View.VISIBLE);
        mBtnLayer.setVisibility(View.VISIBLE);

        getMap().setPaddingDpTopAndBottom(85);

        if (mBtnAdditional.getTag() != null) {
            mBtnAdditional.setTag(null);
            mBtnAdditional.setVisibility(View.VISIBLE);
        }

        Location location = getLastKnownLocation();
        if (location != null) {
            updateLocationDegreesTextView(location);
        } else {
            // Clears the coordinate text when no location is known, so no stale value remains.
            mTextViewLocationDegrees.setText("");
        }
    }

    protected Location getLastKnownLocation() {
        return mLocationManagement.getLastKnownLocation();
    }

    /**
     * Returns false and shows a toast when the GPS provider is disabled, so callers can stop
     * without extra messaging.
     */
    protected boolean gpsActivated() {
        boolean gpsAvailable = true;
        if (!mLocationManagement.isGpsProviderEnabled()) {
            Toast.makeText(getActivity(), R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
            gpsAvailable = false;
        }
        return gpsAvailable;
    }

    protected int getBottomLayoutHeight() {
        // Height of the parent of the coordinate text; it reads 0 before that view has been laid
        // out.
        return ((View) mTextViewLocationDegrees.getParent()).getHeight();
    }

    protected View getMapLogoImageView() {
        return mImageViewMapLogo;
    }

    /**
     * Enabling hides the action bar, locks the current screen orientation and appends the compass
     * view as the last child; disabling removes the last child, so the compass view must still be
     * the last one added.
     */
    private void toggleCompassView() {
        final ViewGroup view = (ViewGroup) getView();
        if (!mCompassViewEnabled) {
            // hide action bar
            getActivity().getActionBar().hide();

            final CompassLayer compassLayer = new CompassLayer(getActivity());

            // apply screen orientation (portrait or landscape)
            getActivity().setRequestedOrientation(OrientationUtils.getScreenOrientation(getActivity()));

            // Tapping the compass overlay stops the compass and goes through the same toggle to
            // restore the action bar and orientation.
            compassLayer.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    compassLayer.deactivate();
                    toggleCompassView();
                }
            });

            view.addView(compassLayer.activate().getView());
        } else {
            getActivity().getActionBar().show();
            // Returns orientation control to the sensor after the lock set while the compass was
            // shown.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            view.removeViewAt(view.getChildCount() - 1);
        }

        mCompassViewEnabled = !mCompassViewEnabled;
        mMapFragmentHolder.onCompassToggled(mCompassViewEnabled);
    }

    private void updateTrackingMode() {
        // The map applies its own handling first; the switch then sets sensor registration,
        // accurate tracking and button icons. ROUTE_GUIDANCE has no case, so those stay as they
        // were.
        mMap.applyTrackingMode(mLocationTrackingMode);

        switch (mLocationTrackingMode) {
            case NONE:
                mSensorManager.unregisterListener(this);
                mLocationManagement.disableAccurateTracking(this);
                mImageTrackingCourse.setVisibility(View.GONE);
                mBtnLocation.setBackgroundResource(R.drawable.btn_ort_inact);
                break;
            case TRACK:
                // TRACK does not unregister the sensor; onSensorChanged ignores events unless the
                // mode is TRACK_N_ROTATE.
                mImageTrackingCourse.setVisibility(View.GONE);
                mBtnLocation.setBackgroundResource(R.drawable.btn_ort_act);
                enableAccurateTracking();
                break;
            case TRACK_N_ROTATE:
                mBtnLocation.setBackgroundResource(R.drawable.btn_ort_richtung);
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                        SensorManager.SENSOR_DELAY_GAME);
                enableAccurateTracking();
                break;
        }
    }

    /**
     * Disabling first avoids a second registration of this listener when switching from TRACK to
     * TRACK_N_ROTATE.
     */
    private void enableAccurateTracking() {
        mLocationManagement.disableAccurateTracking(this);
        // On failure the mode falls back to NONE, and the recursive call takes the NONE case,
        // which never calls back here, so the recursion ends after one step.
        if (!mLocationManagement.enableAccurateTracking(this)) {
            Toast.makeText(getActivity(), R.string.GPS_nicht_verfuegbar, Toast.LENGTH_SHORT).show();
            mLocationTrackingMode = LocationTrackingMode.NONE;
            updateTrackingMode();
        }
    }

    private void updateLocationDegreesTextView(Location location) {
        // A null location leaves the previous text untouched.
        if (location != null) {
            String locationString = LocationFormat.getCoordinateDegreesWithAltitudeString(location);
            mTextViewLocationDegrees.setText(locationString);
        }
    }

    /**
     * Replaces the whole fragment view with a short message and a button leading to the Play
     * Services store listing.
     */
    private void handleMissingPlayServices() {
        ViewGroup view = (ViewGroup) getView();
        view.removeAllViews();

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setPadding(20, 20, 20, 20);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(getActivity());
        textView.setText(R.string.Zur_Nutzung_der_Karte_sind_die_Google_Play_Dienste_erforderlich__welche_auf_Ihrem_Telefon_nicht_installiert_sind_);
        layout.addView(textView, lParams);

        Button button = new Button(getActivity());
        button.setText(R.string.Google_Play_Dienste_installieren);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market scheme first and falls back to the web listing when
                // no activity can handle that intent.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                }
            }
        });

        lParams.gravity = Gravity.CENTER_HORIZONTAL;
        lParams.setMargins(0, 20, 0, 0);
        layout.addView(button, lParams);

        view.addView(layout);
        view.invalidate();
    }

    private void showBadNetworkMessage() {
        // The dialog needs offline mode off, no earlier dialog from this instance and the user's
        // "display" preference still on.
        if (!Setting.map().offlineModeEnabled() && !mBadNetworkMessageAppeared
                && Setting.mapDialogs().displayBadNetworkMessage()) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View alertDialogView = inflater.inflate(R.layout.map_manual_dialog, null);

            TextView textView = (TextView) alertDialogView.findViewById(R.id.map_manual_dialog_message);
            textView.setText(R.string.Es_werden_Kartendaten_aus_dem_Web_nachgeladen_);

            final CheckBox checkBox = (CheckBox) alertDialogView.findViewById(R.id.map_manual_dialog_checkbox);
            checkBox.setText(R.string.Diesen_Hinweis_nicht_mehr_zeigen);

            // Set before the dialog shows, so a second bad network report from the listener cannot
            // open another dialog.
            mBadNetworkMessageAppeared = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Langsame_Netzwerkverbindung)
                    .setCancelable(false)
                    .setView(alertDialogView)
                    .setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes switches the offline mode setting on; both buttons store the
                            // checkbox choice through hideBadNetworkMessage.
                            Setting.map().setOfflineModeEnabled(true);
                            hideBadNetworkMessage(checkBox.isChecked());
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            hideBadNetworkMessage(checkBox.isChecked());
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Only a checked box changes anything: it turns the preference off so the dialog is never
     * shown again.
     */
    private void hideBadNetworkMessage(boolean displayMessageNeverAgain) {
        if (displayMessageNeverAgain) {
            Setting.mapDialogs().setDisplayBadNetworkMessage(false);
        }
    }

    /**
     * Does nothing until a GoogleMap is present; otherwise applies the selected layer's base type
     * and logo and rebuilds the tile overlays.
     */
    public void organizeLayers() {
        if (getMap().mapAvailable()) {
            MainMapLayer selectedLayer = mMapLayerContainer.getSelectedLayer();
            final MapLayerType layerType = selectedLayer.getLayerType();

            mMap.setBaseLayer(layerType);
            mImageViewMapLogo.setBackgroundResource(layerType.getLogoResId());

            // Old overlays are removed before the new ones are added, so overlays from the
            // previous layer never stay stacked on the map.
            clearTileOverlays();
            final List<OverlayOptions> selectedOverlays = selectedLayer.getOverlays();
            for (int i = 0; i < selectedOverlays.size(); i++) {
                OverlayOptions toOptions = selectedOverlays.get(i);
                // Null entries in the layer's overlay list are skipped rather than added.
                if (toOptions != null) {
                    mTileOverlays.add(toOptions.createOverlay(mMap));
                }
            }
            // Runs after the new layer is in place so the zoom can be adjusted to that layer.
            mMap.adjustZoomLevel();
        }
    }

    /**
     * Keeps the content panel in line with the selected layer's winter state: a mismatched panel
     * is removed and rebuilt, and a missing panel is created unless the arguments hide it.
     */
    private void updateMapContentPanel() {
        MapContentPanelFragment mapContentPanelFragment = (MapContentPanelFragment) getChildFragmentManager()
                .findFragmentById(R.id.map_content_panel_fragment_container);

        boolean isWinterLayerSelected = mMapLayerContainer.getSelectedLayer().isWinterLayer();

        boolean regenerate = false;
        // A mismatch only counts when the app has a winter panel. Example: winter layer selected
        // and a panel holding summer content gives true != false, so regenerate is true.
        if (mapContentPanelFragment != null && AppProperties.hasWinterMapContentPanel()) {
            regenerate = isWinterLayerSelected != mapContentPanelFragment.hasWinterContent();
        }

        if (mapContentPanelFragment != null && regenerate) {
            // The old panel's selection is cleared and the panel hidden before it is removed.
            mapContentPanelFragment.clearSelection();
            mapContentPanelFragment.hide();
            getChildFragmentManager().beginTransaction().remove(mapContentPanelFragment).commit();
        }

        if ((mapContentPanelFragment == null || regenerate)
                && (getArguments() == null || !getArguments().getBoolean(HIDE_CONTENT_PANEL_KEY, false))) {
            MapContentPanelFragment.initMapContentPanel(this, isWinterLayerSelected);
        }
    }

    private void clearTileOverlays() {
        for (Overlay overlay : mTileOverlays) {
            overlay.remove();
        }
        mTileOverlays.clear();
    }

    /**
     * Both Done and cancelling the dialog lead to finishMapSelectionDialog, so a layer picked in
     * the selection view is applied either way.
     */
    private void showLayerSelectionDialog() {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
        adBuilder.setTitle(R.string.Kartentyp_waehlen_);
        adBuilder.setView(new MapSelectionView(getActivity()));
        adBuilder.setPositiveButton(R.string.Fertig, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishMapSelectionDialog();
            }
        });
        adBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishMapSelectionDialog();
            }
        }).show();
    }

    /**
     * Applies the newly selected layer to the map, then the content panel, then tells the holder.
     */
    private void finishMapSelectionDialog() {
        organizeLayers();
        updateMapContentPanel();
        mMapFragmentHolder.onSelectedLayerChanged();
    }

    /**
     * Show the copyright logo matching the current zoom level and map position.
     */
    private void setCopyright() {
        // Only custom layers change the logo here; when none applies, the logo set by
        // organizeLayers or a previous call stays.
        if (mMap.showsCustomLayer()) {
            // At zoom 6 or less the Natural Earth logo is shown, whatever the layer.
            if (mMap.getZoom() <= 6.0F) {
                mImageViewMapLogo.setBackgroundResource(R.drawable.img_logo_naturalearth);
            } else {
                MainMapLayer selectedLayer = mMapLayerContainer.getSelectedLayer();
                MapLayerType type = selectedLayer.getLayerType();

                Log.i(getClass(), "containsOSMContent=" + selectedLayer.containsOSMContent());
                if (selectedLayer.containsOSMContent()) {
                    mImageViewMapLogo.setBackgroundResource(getOsmLogoResId(selectedLayer, type));
                }
            }
        }
    }

    /**
     * Picks a logo by zoom and map position. Example: a layer whose zoom range starts at 10, at
     * zoom 12, with a position inside the outer polygons but outside the inner ones gives the
     * overlay logo; at zoom 8 it gives the OpenStreetMap logo.
     */
    private int getOsmLogoResId(MainMapLayer selectedLayer, MapLayerType type) {
        int logoResId;
        if (mMap.getZoom() < selectedLayer.getZoomRange().getMinimum()) {
            logoResId = R.drawable.img_logo_openstreetmap;
        } else {

            // get container and overlay id by map type
            final int containerId;
            final int overlayId;
            // SWISSTOPO has its own logo pair; every other layer type uses the other pair.
            if (type == MapLayerType.SWISSTOPO) {
                containerId = R.drawable.img_logo_swisstopo;
                overlayId = R.drawable.img_logo_openstreetmap_swisstopo;
            } else {
                containerId = R.drawable.img_logo_outdooractive;
                overlayId = R.drawable.img_logo_outdooractive_osm;
            }

            // Inner polygons are checked first, so a position inside both an inner and an outer
            // polygon gets the container logo.
            Polygon[] innerPolygons = MapPolygons.getInnerPolygons(type);

            if (MapPolygons.contains(innerPolygons, mMap.getPosition())) {
                logoResId = containerId;
            } else {
                Polygon[] outerPolygons = MapPolygons.getOuterPolygons(type);
                if (MapPolygons.contains(outerPolygons, mMap.getPosition())) {
                    logoResId = overlayId;
                } else {
                    logoResId = R.drawable.img_logo_openstreetmap;
                }
            }

        }
        return logoResId;
    }

    /**
     * Update TextView displaying current map scale (including calculation).
     */
    private void updateMapScaleTextView() {
        // Example: 2000 m visible across 1000 px gives 2 m per pixel; a 100 px scale image then
        // reads 200 m.
        float visibleDistanceWidth = mMap.getVisibleDistanceWidth();
        int visibleScreenWidth = mMap.getVisibleScreenWidth();

        double metersPerPixel = ((double) visibleDistanceWidth) / visibleScreenWidth;
        double scaleWidth = mImageViewMapScale.getWidth();
        long lineWidthMeters = Math.round(scaleWidth * metersPerPixel);

        // Above 10000 m the value is shown in whole kilometres by integer division, so 15400 m
        // reads "15 km", while exactly 10000 m still reads "10000 m".
        String scaleText = (lineWidthMeters > 10000) ? Long.toString(lineWidthMeters / 1000).concat(" km") : Long
                .toString(lineWidthMeters).concat(" m");

        mTextViewMapScale.setText(scaleText);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isElevationProfileFragmentShowing() && !isFullscreenEnabled()
                && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullscreen();
        }
    }

    private boolean isElevationProfileFragmentShowing() {
        return getChildFragmentManager().findFragmentByTag(ELEVATIONPROFILE_TAG) != null;
    }

    /**
     * Returns false without changing fragments when the routing result is empty; otherwise
     * replaces the contents of the additional container with a profile built from the waypoints,
     * tour geometry and distance.
     */
    private boolean addElevationProfileFragment(
            RoutingContainer routingContainer
    ) {
        boolean replaced = false;

        if (routingContainer.getResultSize() > 0) {
            Vector<RoutingAddress> waypoints = routingContainer.getItems();
            ArrayList<Location> locations = new ArrayList<>();
            // Each routing address becomes a Location in the same order as the container's items.
            for (RoutingAddress waypoint : waypoints) {
                Location l = Convert.toLocation(waypoint);
                locations.add(l);
            }

            RoutingResultExtractor resultExtractor = new RoutingResultExtractor(routingContainer);
            String geometry = resultExtractor.getTourGeometryString();
            double distance = resultExtractor.getTourDistance();

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.additionalFragmentContainer,
                            ElevationProfileFragment.newInstance(geometry, distance, locations), ELEVATIONPROFILE_TAG)
                    .commit();

            replaced = true;
        }

        return replaced;
    }

    /**
     * Removes the tagged profile fragment if present; otherwise does nothing.
     */
    private void removeElevationProfileFragment() {
        if (isElevationProfileFragmentShowing()) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(getChildFragmentManager().findFragmentByTag(ELEVATIONPROFILE_TAG))
                    .commit();
        }
    }

    /**
     * Enables the button toggling the elevation profile fragment. If the elevation
     * profile fragment is already shown, its content will be refreshed.
     * @param routingContainer The container with the routing result information.
     */
    public void enableElevationProfileFragment(final RoutingContainer routingContainer) {
        // Nothing happens for an empty result or when the view is gone, since the button belongs
        // to the view.
        if (routingContainer.getResultSize() > 0 && getView() != null) {
            // Clearing the tag means showAllButtons will not restore this button on its own; it is
            // shown right here instead.
            mBtnAdditional.setTag(null);
            mBtnAdditional.setVisibility(View.VISIBLE);
            mBtnAdditional.setBackgroundResource(R.drawable.btn_hoehenprofil);
            mBtnAdditional.setContentDescription(getString(R.string.Hoehenprofil));
            // The button couples the profile with fullscreen: removing the profile leaves
            // fullscreen, adding one enters it if not already on.
            mBtnAdditional.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isElevationProfileFragmentShowing()) {
                        removeElevationProfileFragment();
                        if (isFullscreenEnabled()) {
                            toggleFullscreen();
                        }
                    } else {
                        boolean fragmentAdded = addElevationProfileFragment(routingContainer);
                        if (fragmentAdded && !isFullscreenEnabled()) {
                            toggleFullscreen();
                        }
                    }
                }
            });

            // When a profile is already showing, it is replaced by one built from the new
            // container, so its data stays current.
            if (isElevationProfileFragmentShowing()) {
                if (routingContainer.getResultSize() > 0) {
                    addElevationProfileFragment(routingContainer);
                } else {
                    removeElevationProfileFragment();
                }
            }
        }
    }

    @Override
    public MapClusterInfoWindowClickListener.InfoWindowOption[] getAdditionalOptions(Marker marker) {
        // Supplies no additional info window options for any marker; it returns null.
        return null;
    }

    @Override
    public void onInfoWindowClickedCallback(Marker marker) {
        // A marker of a single object (e.g. of the map content panel) opens its details.
        QuadTreeNode node = mClusterEngine.tryGetQuadTreeNodeByMarker(marker);
        if (node != null && node.hasSingleClusterable()) {
            DetailsTabActivity.showDetails(getActivity(), node.getFirstClusterable());
        }
    }

    /**
     * Callbacks the hosting activity must implement; onAttach casts the activity to this type.
     */
    public interface MapFragmentContainerHolder {
        public void onFragmentFullscreenToggled(boolean fullscreen);

        public void onCompassToggled(boolean compassEnabled);

        public void onSelectedLayerChanged();
    }
}
