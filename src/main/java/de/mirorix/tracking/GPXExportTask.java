package de.mirorix.tracking;

import android.app.Activity;
import android.app.ProgressDialog;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.GPXTrack;
import de.mirorix.templates.TrackStatisticTemplate;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Exports a tour into a directory for sharing: N.gpx (GPX 1.1) and, in the folder N.tour, the
 * elevation profile image and for recorded tracks the statistics page. A recorded track's GPX
 * file, which the track recorder keeps up to date with the point times, is not rewritten. The
 * Runnable passed to runOnThreadPool runs on the main thread when done.
 */
public class GPXExportTask extends AsynchronousTask<Runnable, Void, Boolean> {

	private boolean mShowProgress;
	private Activity mActivity;
	private DetailedTourOrPoi mTour;
	private File mTargetDir;
	private Runnable mOnPostExecute;
	private ProgressDialog mProgressDialog;

	/**
	 * @param showProgress shows a progress dialog while exporting
	 */
	public GPXExportTask(boolean showProgress, Activity activity, DetailedTourOrPoi tour, File targetDir) {
		mShowProgress = showProgress;
		mActivity = activity;
		mTour = tour;
		mTargetDir = targetDir;
	}

	@Override
	protected void onPreExecute() {
		if (mShowProgress && mActivity != null && !mActivity.isFinishing()) {
			mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string._Wird_gespeichert____), true, false);
		}
	}

	@Override
	protected Boolean doInBackground(Runnable... params) {
		mOnPostExecute = params != null && params.length > 0 ? params[0] : null;
		if (mTour == null || mTargetDir == null) {
			return false;
		}
		try {
			if (!mTargetDir.exists()) {
				mTargetDir.mkdirs();
			}
			String filename = mTour.generateFilename();
			File gpxFile = new File(mTargetDir, filename + GPXUtils.GPX_EXTENSION);
			if (!(mTour instanceof GPXTrack) || !gpxFile.exists()) {
				GPXUtils.writeGPX(mTour, null, gpxFile);
			}

			File trackDir = GPXUtils.getTrackDir(mTargetDir, filename);
			GPXUtils.generateAndStoreElevationProfileImage(trackDir, mTour);

			if (mTour instanceof GPXTrack) {
				writeStatistics((GPXTrack) mTour, new File(trackDir, mActivity.getString(R.string.Statistik) + ".html"));
			}
			return true;
		} catch (Exception e) {
			Log.e(getClass(), "export of " + mTour.getTitle() + " failed: " + e);
			return false;
		}
	}

	private void writeStatistics(GPXTrack track, File file) {
		try {
			TrackStatisticTemplate template = new TrackStatisticTemplate(mActivity);
			template.populateTemplate(track);
			String content = template.getGeneratedContent();
			if (content != null) {
				Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
				try {
					writer.write(content);
				} finally {
					writer.close();
				}
			}
		} catch (Exception e) {
			Log.e(getClass(), "could not write the statistics: " + e);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the activity is already gone
			}
		}
		if (mOnPostExecute != null) {
			mOnPostExecute.run();
		}
	}
}
