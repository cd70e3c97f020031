package de.mirorix.routeguidance;

import android.location.Location;

import de.mirorix.framework.AsynchronousTask;
import de.mirorix.tracking.TrackRecorder;

/**
 * Matches the recorder's newest position (a GPS point, or a newer coarse position) onto the route
 * off the main thread. The listener gets the new course, or null when nothing changed.
 */
public class UpdatePositionTask extends AsynchronousTask<TrackRecorder, Void, RouteCourse> {

	public interface IUpdatePositionListener {
		public void onUpdatedPosition(RouteCourse course);
	}

	private RouteCourse mCourse;
	private IUpdatePositionListener mListener;

	public UpdatePositionTask(RouteCourse course, IUpdatePositionListener listener) {
		mCourse = course;
		mListener = listener;
	}

	@Override
	protected RouteCourse doInBackground(TrackRecorder... params) {
		if (mCourse == null || params == null || params.length == 0 || params[0] == null) {
			return null;
		}
		Location location = params[0].getEstimatedLocation();
		if (location == null && !mCourse.hasPosition()) {
			// still no position: nothing changed
			return null;
		}
		if (location != null && mCourse.hasPosition() && location.getTime() == mCourse.getPosition().getTime()
				&& location.getLatitude() == mCourse.getPosition().getLatitude()
				&& location.getLongitude() == mCourse.getPosition().getLongitude()) {
			return null;
		}
		return mCourse.withPosition(location);
	}

	@Override
	protected void onPostExecute(RouteCourse course) {
		if (mListener != null) {
			mListener.onUpdatedPosition(course);
		}
	}
}
