/*
 * Shares a tour or point of interest through a send intent started from the given activity. A
 * point of interest is sent at once as plain text with its description, web link and a store link
 * for the app. A tour needs external storage to be mounted. Its GPX export then runs on a thread
 * pool into the tracks directory for recorded GPX tracks, or into a .cache subfolder otherwise.
 * After the export finishes, a send-multiple intent attaches files from that same folder.
 */
package de.mirorix.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXImage;
import de.mirorix.objects.GPXTrack;
import de.mirorix.tracking.GPXExportTask;

import java.io.File;
import java.util.ArrayList;

public class EmailSender {

	/**
	 * Set only in sendEmail for tours and read when the tour intent is built, so the export target
	 * and the attachment paths refer to the same folders.
	 */
	private File mTracksDir;
	private File mCacheDir;
	private Activity mActivity;

	public EmailSender(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * Returns false only when a tour cannot be exported because external storage is not mounted.
	 * True means the share was started or scheduled, not that anything was sent.
	 */
	public boolean sendEmail(final DetailedTourOrPoi tourOrPoi) {
		if (tourOrPoi.isTour()) {
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return false;
			} else {
				Runnable runOnPostExecute = new Runnable() {
					public void run() {
						mActivity.startActivity(createSendTourIntent(tourOrPoi));
					}
				};

				mTracksDir = MyApplication.getTracksDirectory();
				mCacheDir = new File(mTracksDir, ".cache");
				mCacheDir.mkdirs();

				GPXExportTask gpxExportTask = new GPXExportTask(true, mActivity, tourOrPoi,
					tourOrPoi.isOfType(DetailedTourOrPoiType.gpxtrack) ? mTracksDir : mCacheDir);
				// The send intent is built only in the post-execute callback, after the export has
				// run into the folder chosen above.
				gpxExportTask.runOnThreadPool(runOnPostExecute);
				return true;
			}
		} else {
			mActivity.startActivity(createSendPoiIntent(tourOrPoi));
			return true;
		}
	}

	private Intent createSendPoiIntent(DetailedTourOrPoi poi) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, createSubjectString(R.string.app_name, poi));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, poi.getShareableDescription().concat(createObjectLink(poi)).concat(createAppLink()));
		return intent;
	}

	private Intent createSendTourIntent(DetailedTourOrPoi tour) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		intent.setType("*/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		ArrayList<Uri> toSend = new ArrayList<Uri>();

		if (tour.isOfType(DetailedTourOrPoiType.gpxtrack)) {
			String subjectString = createSubjectString(R.string.GPX_Track_und_Statistiken_fuer_die_Tour, tour);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectString);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, subjectString.concat(createAppLink()));
			// File names come from generateFilename, so they must match the names the export
			// writes. The statistics page and elevation profile are optional and attached only if
			// they exist.
			File gpxFile = new File(mTracksDir, tour.generateFilename().concat(".gpx"));
			toSend.add(Uri.fromFile(gpxFile));

			GPXTrack track = (GPXTrack) tour;
			File trackDir = new File(mTracksDir, track.generateFilename().concat(".tour"));
			File metaFile = new File(trackDir, mActivity.getString(R.string.Statistik) + ".html");
			if (metaFile.exists()) {
				toSend.add(Uri.fromFile(metaFile));
			}
			File profileFile = new File(trackDir, mActivity.getString(R.string.Hoehenprofil) + ".png");
			if (profileFile.exists()) {
				toSend.add(Uri.fromFile(profileFile));
			}

			if (track.getGpxImages() != null) {
				for (GPXImage image : track.getGpxImages()) {
					// Each image id is parsed directly as a URI, so it must already be a URI
					// string.
					toSend.add(Uri.parse(image.getId()));
				}
			}
		} else if (tour.isOfType(DetailedTourOrPoiType.routingTour)) {
			String subjectString = createSubjectString(R.string.GPX_Track_fuer_die_Tour, tour);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectString);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, subjectString.concat(createAppLink()));

			File gpxFile = new File(mCacheDir, tour.generateFilename().concat(".gpx"));
			toSend.add(Uri.fromFile(gpxFile));

			File dir = new File(mCacheDir, tour.generateFilename().concat(".tour"));
			File profileFile = new File(dir , mActivity.getString(R.string.Hoehenprofil) + ".png");
			if (profileFile.exists()) {
				toSend.add(Uri.fromFile(profileFile));
			}
		} else if (tour.isOfType(DetailedTourOrPoiType.tour)){
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, createSubjectString(R.string.GPX_Track_fuer_die_Tour, tour));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, tour.getShareableDescription().concat(createObjectLink(tour)).concat(createAppLink()));
			
			File gpxFile = new File(mCacheDir, tour.generateFilename().concat(".gpx"));
			toSend.add(Uri.fromFile(gpxFile));
		}

		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toSend);
		
		
		return intent;
	}

	private String createSubjectString(int stringId, DetailedTourOrPoi object) {
		// Wraps the title in low-high quotation marks, for example the app name followed by
		// „Title“.
		return mActivity.getString(stringId) + " \u201E" + object.getTitle() + "\u201C";
	}

	private String createObjectLink(DetailedTourOrPoi object) {
		return "\n" + OAApiV1.instance(mActivity).getLinkForTourOrPoi(object);
	}

	private String createAppLink() {
		// Appended to every text body: a blank line, the "via" line, then a store link built from
		// this app's package name.
		return "\n\n" + mActivity.getString(R.string.via) + " " + mActivity.getString(R.string.app_name) + " App" + '\n'
			+ "http://play.google.com/store/apps/details?id=" + mActivity.getPackageName();
	}
}
