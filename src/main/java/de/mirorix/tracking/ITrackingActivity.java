package de.mirorix.tracking;

import android.app.Activity;

/**
 * The track recording screen as seen by its fragments and adapters: the buttons of the map tab
 * and the waypoint list control the recording through it.
 */
public interface ITrackingActivity {

	public void createGPXImage();

	public void createGPXWaypoint();

	public TrackRecorder.RecordingStatus getRecordingStatus();

	public void startTracking();

	public void resumeTracking();

	public void pauseTracking();

	public void stopTracking();

	public Activity getActivity();
}
