/*
 * Draws a track on the map, either recorded or loaded, and shows or hides the recording buttons
 * according to the recording status. Button clicks are only forwarded to the hosting activity when
 * it implements ITrackingActivity. Points arrive through setTrackpoints or the geometry in
 * onNewTrackData and are kept in mTrackPoints; the polyline is built from these, and the waypoint
 * markers from mTrack. Drawing happens only while resumed with an available map, so onResume
 * removes and redraws all map objects, and onDestroyView removes them.
 */
package de.mirorix.fragments;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.maps.MapObjectContainer;
import de.mirorix.objects.GPXTrack;
import de.mirorix.objects.GPXWaypoint;
import de.mirorix.tracking.ITrackingActivity;
import de.mirorix.tracking.TrackRecorder;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The map tab of the track recorder: draws the recorded track with its waypoints and images, and
 * shows the buttons that start, pause, resume and stop the recording and add an image or a
 * waypoint. The buttons act through the {@link ITrackingActivity} hosting it.
 */
public class TrackingMapFragment extends BaseMapFragment implements ITrackingFragment {

    /**
     * Red with an alpha of 200 out of 255, so the map stays slightly visible beneath the line.
     */
    private static final int TRACK_COLOR = Color.argb(200, 255, 50, 50);
    private static final float TRACK_WIDTH = 8f;

    private View mBtnStart;
    private View mBtnPause;
    private View mBtnResume;
    private View mBtnStop;
    private View mBtnAddImage;
    private View mBtnAddWaypoint;

    /**
     * Replaced as a whole, never changed in place; keeps the points to redraw after the map
     * objects are removed.
     */
    private List<LatLng> mTrackPoints = new ArrayList<LatLng>();
    private GPXTrack mTrack;
    /**
     * STOPPED until the activity or setRecordingStatus reports otherwise.
     */
    private TrackRecorder.RecordingStatus mRecordingStatus = TrackRecorder.RecordingStatus.STOPPED;

    private Polyline mTrackPolyline;
    private final List<Marker> mWaypointMarkers = new ArrayList<Marker>();
    /**
     * Set after the first fit and never reset here, so the camera fits the track at most once per
     * fragment object.
     */
    private boolean mCameraFitted = false;

    public TrackingMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
        // The button layer is inflated without attaching, then added as the last child so it lies
        // above the map view.
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, instanceState);
        View buttonLayer = inflater.inflate(R.layout.mapfragment_container_trackrecording_button_layer, rootView, false);
        rootView.addView(buttonLayer);

        mBtnStart = buttonLayer.findViewById(R.id.btnTrackRecordStart);
        mBtnPause = buttonLayer.findViewById(R.id.btnTrackRecordPause);
        mBtnResume = buttonLayer.findViewById(R.id.btnTrackRecordResume);
        mBtnStop = buttonLayer.findViewById(R.id.btnTrackRecordStop);
        mBtnAddImage = buttonLayer.findViewById(R.id.btnAddImage);
        mBtnAddWaypoint = buttonLayer.findViewById(R.id.btnAddWaypoint);

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is looked up at click time, and the click does nothing when the
                // host does not implement ITrackingActivity.
                if (getTrackingActivity() != null) {
                    getTrackingActivity().startTracking();
                }
            }
        });
        mBtnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTrackingActivity() != null) {
                    getTrackingActivity().pauseTracking();
                }
            }
        });
        mBtnResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTrackingActivity() != null) {
                    getTrackingActivity().resumeTracking();
                }
            }
        });
        mBtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTrackingActivity() != null) {
                    getTrackingActivity().stopTracking();
                }
            }
        });
        mBtnAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTrackingActivity() != null) {
                    getTrackingActivity().createGPXImage();
                }
            }
        });
        mBtnAddWaypoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTrackingActivity() != null) {
                    getTrackingActivity().createGPXWaypoint();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status is read again here because it may have changed while the fragment was not
        // resumed.
        if (getTrackingActivity() != null) {
            mRecordingStatus = getTrackingActivity().getRecordingStatus();
        }
        updateButtons();
        // The map objects are made anew, because the map may be a new one.
        removeMapObjects();
        drawTrack();
        drawWaypoints();
    }

    @Override
    public void onDestroyView() {
        removeMapObjects();
        super.onDestroyView();
    }

    private ITrackingActivity getTrackingActivity() {
        return getActivity() instanceof ITrackingActivity ? (ITrackingActivity) getActivity() : null;
    }

    /**
     * The recorded points so far; they replace the track drawn.
     */
    public void setTrackpoints(Vector<Location> trackpoints) {
        // A fresh list; a null vector gives an empty list, which makes drawTrack remove the
        // polyline.
        List<LatLng> points = new ArrayList<LatLng>();
        if (trackpoints != null) {
            for (Location location : trackpoints) {
                points.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
        mTrackPoints = points;
        drawTrack();
    }

    public void setRecordingStatus(TrackRecorder.RecordingStatus status) {
        mRecordingStatus = status != null ? status : TrackRecorder.RecordingStatus.STOPPED;
        updateButtons();
    }

    @Override
    public void onNewTrackData(GPXTrack newTrackData) {
        // Compared by identity, so passing the same track object again keeps the points already
        // collected.
        if (newTrackData != mTrack) {
            // another track: the points drawn were the old one's
            mTrackPoints = new ArrayList<LatLng>();
        }
        mTrack = newTrackData;
        if (newTrackData != null && newTrackData.getGeometry() != null) {
            List<LatLng> points = MapObjectContainer.parseGeometry(newTrackData.getGeometry());
            // The longer list wins: with 120 recorded points and a geometry of 100, the 120 stay;
            // a geometry of 150 replaces them.
            if (points.size() > mTrackPoints.size()) {
                mTrackPoints = points;
            }
        }
        drawTrack();
        drawWaypoints();
    }

    private void updateButtons() {
        // The buttons are null before onCreateView; all are set together, so checking one is
        // enough.
        if (mBtnStart == null) {
            return;
        }
        // STOPPED shows only Start; RECORDING shows Pause, Stop, image and waypoint; PAUSED shows
        // Resume, Stop, image and waypoint.
        boolean stopped = mRecordingStatus == TrackRecorder.RecordingStatus.STOPPED;
        boolean recording = mRecordingStatus == TrackRecorder.RecordingStatus.RECORDING;
        boolean paused = mRecordingStatus == TrackRecorder.RecordingStatus.PAUSED;
        mBtnStart.setVisibility(stopped ? View.VISIBLE : View.GONE);
        mBtnPause.setVisibility(recording ? View.VISIBLE : View.GONE);
        mBtnResume.setVisibility(paused ? View.VISIBLE : View.GONE);
        mBtnStop.setVisibility(stopped ? View.GONE : View.VISIBLE);
        mBtnAddImage.setVisibility(stopped ? View.GONE : View.VISIBLE);
        mBtnAddWaypoint.setVisibility(stopped ? View.GONE : View.VISIBLE);
    }

    private void drawTrack() {
        // Skipped draws lose nothing, since mTrackPoints is kept and onResume draws again.
        if (getMap() == null || !getMap().mapAvailable() || !isResumed()) {
            return;
        }
        // A line needs two points, so with zero or one any earlier polyline is removed.
        if (mTrackPoints.size() < 2) {
            if (mTrackPolyline != null) {
                mTrackPolyline.remove();
                mTrackPolyline = null;
            }
            return;
        }
        // An existing polyline is reused, with its points replaced, instead of adding a new one
        // each update.
        if (mTrackPolyline != null) {
            mTrackPolyline.setPoints(mTrackPoints);
        } else {
            mTrackPolyline = getMap().addPolyline(new PolylineOptions().color(TRACK_COLOR).width(TRACK_WIDTH)
                    .zIndex(2f).addAll(mTrackPoints));
        }
        if (!mCameraFitted && mRecordingStatus == TrackRecorder.RecordingStatus.STOPPED) {
            // A loaded track is shown whole once; while recording the camera follows the user.
            mCameraFitted = true;
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : mTrackPoints) {
                builder.include(point);
            }
            // LatLngBounds.Builder.build needs at least one included point; the check above
            // guarantees two.
            getMap().animateToBounds(builder.build());
        }
    }

    private void drawWaypoints() {
        if (getMap() == null || !getMap().mapAvailable() || !isResumed()) {
            return;
        }
        // Old markers are removed first so that repeated calls do not stack duplicates.
        for (Marker marker : mWaypointMarkers) {
            marker.remove();
        }
        mWaypointMarkers.clear();
        if (mTrack == null || mTrack.getGpxItems() == null) {
            return;
        }
        for (GPXWaypoint waypoint : mTrack.getGpxItems()) {
            // A position of exactly 0,0 is treated as no position and gets no marker.
            if (waypoint.getLatitude() == 0.0 && waypoint.getLongitude() == 0.0) {
                continue;
            }
            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()))
                    .title(waypoint.getTitle());
            Marker marker = getMap().addMarker(options);
            // Only markers actually returned are tracked, so that removeMapObjects and
            // drawWaypoints can remove them later.
            if (marker != null) {
                mWaypointMarkers.add(marker);
            }
        }
        Log.d(getClass(), mWaypointMarkers.size() + " waypoints drawn");
    }

    /**
     * Removes only the objects on the map; mTrackPoints and mTrack are kept so that onResume can
     * redraw them.
     */
    private void removeMapObjects() {
        if (mTrackPolyline != null) {
            mTrackPolyline.remove();
            mTrackPolyline = null;
        }
        for (Marker marker : mWaypointMarkers) {
            marker.remove();
        }
        mWaypointMarkers.clear();
    }
}
