package de.mirorix.tracking;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.NotificationFactory;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the track being recorded or shown on the track recording screen, and its TrackRecorder.
 * It runs in the foreground while a recording is active, so the recording goes on without the
 * screen. The track comes from the start intent: a GPX file opened from outside
 * ("dataUriString", possibly holding several tracks: "trackIndex"), a recorded track of the tracks
 * directory ("headerText" = its title), or else a new empty track. Recorded tracks are stored in
 * the tracks directory (see GPXUtils).
 */
public class TrackRecorderService extends Service implements ITrackRecorderListener {

	private static final int NOTIFICATION_ID = 11;
	/**
	 * The files are written again after this many new points.
	 */
	private static final int POINTS_PER_SAVE = 10;

	private final IBinder mBinder = new TrackRecorderServiceBinder();
	private final List<ITrackRecorderListener> mListeners = new CopyOnWriteArrayList<ITrackRecorderListener>();
	private final ExecutorService mSaveExecutor = Executors.newSingleThreadExecutor();
	private TrackRecorderServiceLoadingListener mLoadingListener;
	private TrackRecorder mTrackRecorder;
	private GPXTrack mCurrentTrack;
	/**
	 * The points of a loaded track, continued by the next recording.
	 */
	private List<Location> mLoadedPoints = new ArrayList<Location>();
	private Bundle mExtras;
	private LoadTask mLoadTask;
	private int mPointsSinceSave;
	private boolean mForeground;

	public class TrackRecorderServiceBinder extends Binder {
		public TrackRecorderService getService() {
			return TrackRecorderService.this;
		}
	}

	public interface TrackRecorderServiceLoadingListener {
		public void onLoadingFailed();

		public void onLoadingCompleted(GPXTrack trackData);

		/**
		 * The opened file holds several tracks; the first entry merges them all.
		 *
		 * @param objectIdentifier the opened file's URI
		 */
		public void onLoadingCompletedMultipleResult(List<GPXTrack> trackDataList, String objectIdentifier,
				boolean openedExtern);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start names the track. A screen bound before the start arrived has loaded a new
		// track then: it is loaded again from the start's extras.
		if (intent != null && mExtras == null && !isTracking()) {
			mExtras = intent.getExtras();
			if ((mCurrentTrack != null || mLoadTask != null) && mLoadingListener != null) {
				forgetTrack();
				loadTrack();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (mExtras == null && intent != null) {
			mExtras = intent.getExtras();
		}
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (mLoadTask != null) {
			mLoadTask.cancel(false);
		}
		if (mTrackRecorder != null) {
			mTrackRecorder.removeTrackRecorderListener(this);
			mTrackRecorder.stopTracking();
		}
		saveTrack(true);
		mSaveExecutor.shutdown();
		stopForegroundNotification();
		super.onDestroy();
	}

	// -----------------------------------------------------------------------------------------
	// listeners
	// -----------------------------------------------------------------------------------------

	public void addTrackRecorderListener(ITrackRecorderListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeTrackRecorderListener(ITrackRecorderListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * A screen lets go (null) when it stops the service or leaves it recording; a service that
	 * does not record forgets its track then, as a new service would start without one.
	 */
	public void setTrackRecorderServiceLoadingListener(TrackRecorderServiceLoadingListener listener) {
		mLoadingListener = listener;
		if (listener == null && !isTracking()) {
			forgetTrack();
			mExtras = null;
		}
	}

	private void forgetTrack() {
		if (mLoadTask != null) {
			mLoadTask.cancel(false);
			mLoadTask = null;
		}
		mCurrentTrack = null;
		mLoadedPoints = new ArrayList<Location>();
	}

	public void notifyListenersAboutRecordingStatus() {
		notifyStatus(getRecordingStatus());
	}

	// -----------------------------------------------------------------------------------------
	// track data
	// -----------------------------------------------------------------------------------------

	/**
	 * Loads the track named by the start intent in the background and reports it to the loading
	 * listener. A track that is already loaded is reported at once.
	 */
	public void loadTrack() {
		if (mCurrentTrack != null) {
			if (mLoadingListener != null) {
				mLoadingListener.onLoadingCompleted(mCurrentTrack);
			}
		} else if (mLoadTask == null) {
			mLoadTask = new LoadTask(mExtras != null ? new Bundle(mExtras) : new Bundle());
			mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public GPXTrack getCurrentObjectData() {
		return mCurrentTrack;
	}

	/**
	 * The newest point of the track, or null while it has none.
	 */
	public Location getLastTrackPoint() {
		if (mTrackRecorder != null) {
			return mTrackRecorder.getLastTrackPoint();
		}
		return mLoadedPoints.isEmpty() ? null : mLoadedPoints.get(mLoadedPoints.size() - 1);
	}

	/**
	 * The folder for the track's images and exported files.
	 */
	public File getTrackDir() {
		String filename = mCurrentTrack != null && mCurrentTrack.getTitle() != null ? FileUtils
				.generateFilename(mCurrentTrack.getTitle()) : "_";
		return GPXUtils.getTrackDir(MyApplication.getTracksDirectory(), filename);
	}

	/**
	 * Names the new track; from now on it is stored in the tracks directory.
	 */
	public void onTitleSelected(String title) {
		if (mCurrentTrack == null) {
			mCurrentTrack = createEmptyTrack();
		}
		mCurrentTrack.setTitle(title);
		mCurrentTrack.setId(FileUtils.generateFilename(title));
		mCurrentTrack.setType(DetailedTourOrPoiType.gpxtrack.name());
		saveTrack(false);
		updateNotification();
	}

	/**
	 * Brings the track's geometry and statistics up to date with the recorded points and rewrites
	 * its GPX file.
	 */
	public synchronized void updateObjectData() {
		updateObjectData(false);
	}

	/**
	 * Like updateObjectData, and also stores the whole track (waypoints, images, statistics) as
	 * JSON.
	 */
	public synchronized void updateAndExportObjectData() {
		updateObjectData(true);
	}

	private synchronized void updateObjectData(boolean withJson) {
		if (mCurrentTrack == null) {
			return;
		}
		List<Location> points = getTrackPoints();
		if (!points.isEmpty()) {
			GPXUtils.applyTrackPoints(mCurrentTrack, points);
		}
		mCurrentTrack.setExtractionTime(System.currentTimeMillis());
		writeFiles(mCurrentTrack, points, withJson);
	}

	// -----------------------------------------------------------------------------------------
	// recording
	// -----------------------------------------------------------------------------------------

	public TrackRecorder.RecordingStatus getRecordingStatus() {
		return mTrackRecorder != null ? mTrackRecorder.getRecordingStatus() : TrackRecorder.RecordingStatus.STOPPED;
	}

	/**
	 * True while recording or paused.
	 */
	public boolean isTracking() {
		return getRecordingStatus() != TrackRecorder.RecordingStatus.STOPPED;
	}

	/**
	 * Starts recording or continues it; a loaded track is continued.
	 */
	public void startTracking() {
		if (mCurrentTrack == null) {
			mCurrentTrack = createEmptyTrack();
		}
		if (mTrackRecorder == null) {
			mTrackRecorder = new TrackRecorder(mLoadedPoints);
			mTrackRecorder.addTrackRecorderListener(this);
		}
		mTrackRecorder.startOrResumeTracking();
		startForegroundNotification();
	}

	public void pauseTracking() {
		if (mTrackRecorder != null) {
			mTrackRecorder.pauseTracking();
		}
		saveTrack(true);
		updateNotification();
	}

	public void stopTracking() {
		if (mTrackRecorder != null) {
			mTrackRecorder.stopTracking();
			// the next start continues with these points
			mLoadedPoints = new ArrayList<Location>(mTrackRecorder.getTrackPoints());
			mTrackRecorder.removeTrackRecorderListener(this);
			mTrackRecorder = null;
		}
		updateAndExportObjectData();
		stopForegroundNotification();
	}

	@Override
	public void onRecordingStatusChanged(TrackRecorder.RecordingStatus newStatus) {
		notifyStatus(newStatus);
	}

	@Override
	public void onNewTrackPoint(Vector<Location> trackPoints, Location newTrackPoint) {
		mPointsSinceSave++;
		if (mPointsSinceSave >= POINTS_PER_SAVE || trackPoints.size() == 1) {
			mPointsSinceSave = 0;
			saveTrack(false);
		}
		for (ITrackRecorderListener listener : mListeners) {
			listener.onNewTrackPoint(trackPoints, newTrackPoint);
		}
	}

	@Override
	public void onTick(int passedSeconds) {
		for (ITrackRecorderListener listener : mListeners) {
			listener.onTick(passedSeconds);
		}
	}

	@Override
	public void onNewEstimatedLocation(Location location) {
		for (ITrackRecorderListener listener : mListeners) {
			listener.onNewEstimatedLocation(location);
		}
	}

	// -----------------------------------------------------------------------------------------
	// private
	// -----------------------------------------------------------------------------------------

	private List<Location> getTrackPoints() {
		if (mTrackRecorder != null) {
			synchronized (mTrackRecorder.getTrackPoints()) {
				return new ArrayList<Location>(mTrackRecorder.getTrackPoints());
			}
		}
		return new ArrayList<Location>(mLoadedPoints);
	}

	private static GPXTrack createEmptyTrack() {
		GPXTrack track = new GPXTrack();
		track.setType(DetailedTourOrPoiType.gpxtrack.name());
		return track;
	}

	/**
	 * Updates the statistics and writes the files in the background.
	 */
	private void saveTrack(final boolean export) {
		final GPXTrack track = mCurrentTrack;
		if (track == null || track.getTitle() == null) {
			return;
		}
		final List<Location> points = getTrackPoints();
		if (!points.isEmpty()) {
			synchronized (this) {
				GPXUtils.applyTrackPoints(track, points);
			}
		}
		if (mSaveExecutor.isShutdown()) {
			writeFiles(track, points, export);
		} else {
			mSaveExecutor.execute(new Runnable() {
				@Override
				public void run() {
					writeFiles(track, points, export);
				}
			});
		}
	}

	private synchronized void writeFiles(GPXTrack track, List<Location> points, boolean withJson) {
		if (track.getTitle() == null) {
			return;
		}
		try {
			if (withJson) {
				GPXUtils.storeTrack(this, track, points);
			} else {
				GPXUtils.writeGPX(track, points, GPXUtils.getGPXFile(FileUtils.generateFilename(track.getTitle())));
				File json = new File(getTrackDir(), GPXUtils.TRACK_JSON_FILE);
				if (!json.exists()) {
					GPXUtils.storeTrack(this, track, points);
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), "could not save track " + track.getTitle() + ": " + e.getMessage());
		}
	}

	private NotificationCompat.Builder createNotification() {
		Intent intent = new Intent(this, TrackingTabActivity.class);
		intent.putExtra("fromNotification", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String text = mCurrentTrack != null && mCurrentTrack.getTitle() != null ? mCurrentTrack.getTitle()
				: getString(R.string.Track_aufzeichnen);
		return NotificationFactory.createBuilder(this, R.drawable.ic_notify_trackrecorder)
				.setContentTitle(getString(R.string.Track_wird_aufgezeichnet____)).setContentText(text)
				.setOngoing(true).setContentIntent(pendingIntent);
	}

	private void startForegroundNotification() {
		startForeground(NOTIFICATION_ID, createNotification().build());
		mForeground = true;
	}

	private void updateNotification() {
		if (mForeground) {
			startForeground(NOTIFICATION_ID, createNotification().build());
		}
	}

	private void stopForegroundNotification() {
		if (mForeground) {
			stopForeground(true);
			mForeground = false;
		}
	}

	private void notifyStatus(TrackRecorder.RecordingStatus status) {
		for (ITrackRecorderListener listener : mListeners) {
			listener.onRecordingStatusChanged(status);
		}
	}

	/**
	 * What loading found: one track with its points, or the choice of several.
	 */
	private static class LoadResult {
		GPXTrack track;
		List<Location> points = new ArrayList<Location>();
		List<GPXTrack> choice;
		String objectIdentifier;
		boolean openedExtern;
	}

	private class LoadTask extends AsyncTask<Void, Void, LoadResult> {
		private final Bundle mStartExtras;

		LoadTask(Bundle extras) {
			mStartExtras = extras;
		}

		@Override
		protected LoadResult doInBackground(Void... params) {
			try {
				String dataUri = mStartExtras.getString(TrackingTabActivity.EXTRA_KEY_DATA_URI_STRING);
				if (mStartExtras.getBoolean(TrackingTabActivity.EXTRA_KEY_OPENED_EXTERN, false) && dataUri != null) {
					return importFile(dataUri);
				}
				String title = mStartExtras.getString("headerText");
				if (title != null && !mStartExtras.containsKey(TrackingTabActivity.EXTRA_KEY_GEOMETRYTEMPLATE)) {
					File gpxFile = GPXUtils.getGPXFile(FileUtils.generateFilename(title));
					if (gpxFile.exists()) {
						return loadRecordedTrack(gpxFile);
					}
				}
				// a new track; one made from a tour as template shows the tour's course until
				// its own points replace it
				LoadResult result = new LoadResult();
				result.track = createEmptyTrack();
				result.track.setGeometry(mStartExtras.getString(TrackingTabActivity.EXTRA_KEY_GEOMETRYTEMPLATE));
				return result;
			} catch (Exception e) {
				Log.e(getClass(), "loading the track failed: " + e);
				return null;
			}
		}

		private LoadResult loadRecordedTrack(File gpxFile) throws Exception {
			LoadResult result = new LoadResult();
			result.track = GPXUtils.loadTrack(TrackRecorderService.this, gpxFile);
			if (result.track == null) {
				return null;
			}
			try {
				result.points = GPXUtils.getTrackPoints(GPXUtils.readGPX(gpxFile), -1);
			} catch (Exception e) {
				Log.e(getClass(), "no track points in " + gpxFile + ": " + e.getMessage());
			}
			if (result.points.isEmpty()) {
				result.points = GPXUtils.parseGeometry(result.track.getGeometry());
			}
			return result;
		}

		private LoadResult importFile(String dataUri) throws Exception {
			InputStream in = getContentResolver().openInputStream(Uri.parse(dataUri));
			GPXUtils.ParsedGPX gpx;
			try {
				gpx = GPXUtils.readGPX(in);
			} finally {
				in.close();
			}
			List<GPXTrack> tracks = GPXUtils.toGPXTracks(gpx, true);
			if (tracks.isEmpty()) {
				return null;
			}
			LoadResult result = new LoadResult();
			if (tracks.size() > 1 && !mStartExtras.containsKey(TrackingTabActivity.EXTRA_KEY_TRACK_INDEX)) {
				result.choice = tracks;
				result.objectIdentifier = dataUri;
				result.openedExtern = true;
				return result;
			}
			int index = Math.max(0, Math.min(tracks.size() - 1, mStartExtras.getInt(TrackingTabActivity.EXTRA_KEY_TRACK_INDEX, 0)));
			GPXTrack track = tracks.get(index);
			if (tracks.size() > 1 && index == 0) {
				// the merged entry is imported under the file's name
				String name = gpx.name != null && gpx.name.length() > 0 ? gpx.name : Uri.parse(dataUri).getLastPathSegment();
				track.setTitle(name != null ? name.replaceAll("(?i)\\.gpx$", "") : "Track");
			}
			track.setTitle(uniqueTitle(track.getTitle()));
			track.setId(FileUtils.generateFilename(track.getTitle()));
			track.setType(DetailedTourOrPoiType.gpxtrack.name());
			result.track = track;
			result.points = GPXUtils.getTrackPoints(gpx, tracks.size() > 1 ? index : 0);
			// an imported track is kept with the recorded ones
			File tracksDir = MyApplication.getTracksDirectory();
			if (!tracksDir.exists()) {
				tracksDir.mkdirs();
			}
			GPXUtils.storeTrack(TrackRecorderService.this, track, result.points);
			return result;
		}

		/**
		 * The title, or the title with " (2)", " (3)"... when a track of that name exists.
		 */
		private String uniqueTitle(String title) {
			if (title == null || title.trim().length() == 0) {
				title = "Track";
			}
			String candidate = title;
			int counter = 2;
			while (GPXUtils.getGPXFile(FileUtils.generateFilename(candidate)).exists()) {
				candidate = title + " (" + counter++ + ")";
			}
			return candidate;
		}

		@Override
		protected void onPostExecute(LoadResult result) {
			mLoadTask = null;
			if (result == null) {
				if (mLoadingListener != null) {
					mLoadingListener.onLoadingFailed();
				}
			} else if (result.choice != null) {
				if (mLoadingListener != null) {
					mLoadingListener.onLoadingCompletedMultipleResult(result.choice, result.objectIdentifier,
							result.openedExtern);
				}
			} else {
				mCurrentTrack = result.track;
				mLoadedPoints = result.points;
				if (mLoadingListener != null) {
					mLoadingListener.onLoadingCompleted(mCurrentTrack);
				}
			}
		}
	}
}
