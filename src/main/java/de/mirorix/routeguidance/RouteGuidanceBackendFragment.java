/*
 * Runs route guidance in a fragment that keeps its instance across activity recreation, so its
 * TrackRecorder, RouteCourse and GuidanceState outlive any one activity. On attach it takes the
 * activity as IRouteGuidanceListener, resumes location tracking and starts InitRouteGuidanceTask
 * once to build the course. Each new track point or estimated location runs an UpdatePositionTask.
 * Its result replaces the course, updates the guidance state, and sends map drawing and turn
 * information to the listener. The listener is nulled on detach, so the callbacks check it before
 * use.
 */
package de.mirorix.routeguidance;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.mirorix.tracking.ITrackRecorderListener;
import de.mirorix.tracking.TrackRecorder;
import de.mirorix.utils.UnitUtils;

import java.util.Vector;

public class RouteGuidanceBackendFragment extends Fragment implements ITrackRecorderListener {
	private GuidanceInput mInput;
	private GuidanceState mGuidanceState;
	private IRouteGuidanceListener mListener;
	private RouteCourse mCourse;
	private InitRouteGuidanceTask mTask;
	private TrackRecorder mTrackRecorder;
	/**
	 * Set once the init task has started, so later attaches after recreation do not load the input
	 * or start the task again.
	 */
	private boolean mPreparingStarted;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		if (mTrackRecorder != null) {
			mTrackRecorder.stopTracking();
			mTrackRecorder = null;
		}

		super.onDestroy();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (IRouteGuidanceListener) activity;

			// start listening to location changes
			startLocationListening();

			// start loading route and guidance data
			prepareGuidance();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IRouteGuidanceListener");
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		if (mTrackRecorder != null) {
			mTrackRecorder.pauseTracking();
		}

		super.onDetach();
	}

	@Override
	public void onRecordingStatusChanged(final TrackRecorder.RecordingStatus newStatus) {
		// nothing to do here
	}

	@Override
	public void onNewTrackPoint(final Vector<Location> trackPoints, final Location newTrackPoint) {
		updatePosition();
	}

	@Override
	public void onTick(final int passedSeconds) {
		// nothing to do here
	}

	@Override
	public void onNewEstimatedLocation(final Location location) {
		updatePosition();
	}

	public boolean isInProgress() {
		// True while the init task runs; the activity uses it in onResume to show the progress
		// dialog again after recreation.
		return mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	public void refreshMap() {
		// The position update runs asynchronously, so the drawing below uses the current course
		// and the updated one follows through onAfterUpdatePosition. Nothing is drawn before the
		// init task has delivered a course.
		updatePosition();

		if (mCourse != null && mListener != null) {
			if (!mCourse.hasPosition()) {
				mListener.applyNoGpsWarning();
			}

			if (mListener.mapAvailable()) {
				mListener.drawRoute(mCourse.createRoute());
				mListener.drawCrossings(mCourse.createWaypoints());
				mListener.drawLeg(mCourse.createNearestLeg());
				mListener.drawMyLocation(mCourse.createMyLocation());
				mListener.drawBeeline(mCourse.createBeeline());
			}

			mListener.refreshMap();
		}
	}

	private void updatePosition() {
		// Before the init task finishes the course is null, so no update runs.
		if (mInput != null && mTrackRecorder != null && mCourse != null) {
			UpdatePositionTask updateTask = new UpdatePositionTask(mCourse, new UpdatePositionTask.IUpdatePositionListener() {
				@Override
				public void onUpdatedPosition(final RouteCourse course) {
					onAfterUpdatePosition(course);
				}
			});
			updateTask.runOnThreadPool(mTrackRecorder);
		}
	}

	private void onAfterUpdatePosition(final RouteCourse course) {
		// A null course from the task keeps the current course and only sends the unchanged state
		// again.
		if (course == null) {
			if (mListener != null) {
				mListener.applyGuidanceState(mGuidanceState);
			}
		} else {
			mCourse = course;
			mGuidanceState.update(mCourse);

			if (mListener != null) {
				mListener.applyGuidanceState(mGuidanceState);
			}

			// Without a position only the GPS warning is shown. Otherwise the moving map parts are
			// redrawn, and the turn panel shows either the distance back to the route or the next
			// two crossings.
			if (!mCourse.hasPosition() && mListener != null) {
				mListener.applyNoGpsWarning();
			} else {
				if (mListener != null && mListener.mapAvailable()) {
					mListener.drawMyLocation(mCourse.createMyLocation());
					mListener.drawBeeline(mCourse.createBeeline());
					mListener.drawLeg(mCourse.createNearestLeg());
				}

				if (mCourse.userLeavedRoute()) {
					if (mListener != null) {
						mListener.applyLeavedRouteWarning(mCourse.getDistanceToRoute());
					}
				} else {
					UnitUtils.IValueWithUnit distance = mCourse.getDistanceToNextCrossing();
					Direction direction = mCourse.getDirectionAtNextCrossing();
					UnitUtils.IValueWithUnit nextDistance = mCourse.getDistanceCrossingAfterNext();
					Direction nextDirection = mCourse.getDirectionAtCrossingAfterNext();

					if (mListener != null) {
						mListener.applyDistance(distance);
						mListener.applyDirection(direction);
						mListener.applyNextDistance(nextDistance);
						mListener.applyNextDirection(nextDirection);
					}
				}
			}
		}
	}

	private void startLocationListening() {
		// The recorder is created once per fragment and later calls only resume it; a false result
		// from startOrResumeTracking shows the GPS warning.
		if (mTrackRecorder == null) {
			mTrackRecorder = new TrackRecorder();
			mTrackRecorder.addTrackRecorderListener(this);
		}

		if (!mTrackRecorder.startOrResumeTracking() && mListener != null) {
			mListener.applyNoGpsWarning();
		}

		updatePosition();
	}

	private void prepareGuidance() {
		if (!mPreparingStarted) {
			mPreparingStarted = true;

			// The arguments are the guidance input bundle that the activity set when it created
			// this fragment.
			mInput = GuidanceInput.loadFromBundle(getArguments());
			mGuidanceState = new GuidanceState(mInput);
			if (mListener != null) {
				mListener.showProgress(true);
			}

			mTask = new InitRouteGuidanceTask(new InitRouteGuidanceTask.IInitRouteGuidanceListener() {
				@Override
				public void onRouteGuidanceInitialized(final RouteCourse course) {
					// If no activity is attached when the course arrives, the listener is null.
					// The next activity's onResume then checks isInProgress and calls refreshMap
					// to redraw.
					mCourse = course;
					if (mListener != null) {
						mListener.showProgress(false);
					}
					refreshMap();
				}
			});
			mTask.runOnThreadPool(mInput);
		}
	}
}
