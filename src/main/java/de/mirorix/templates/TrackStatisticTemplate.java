/*
 * Fills an HTML statistic page for a recorded GPS track and then adds an elevation profile image
 * to the rendered page. assignData copies localized labels and values computed from the GPXTrack
 * into the template, and parses the optional last-modified and elevation-profile blocks. It also
 * keeps the track in mTrack. Later, onPageFinished reads mTrack and starts a background loader.
 * The loader creates the profile image on disk and points the page's image element at it through
 * JavaScript. Because the loader depends on mTrack, it starts only after assignData has run.
 */
package de.mirorix.templates;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.MyApplication;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.GPXTrack;
import de.mirorix.tracking.GPXUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.UnitUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.jtpl.Template;

/**
 * Template for the track statistic page. Most values of the statistic are provided by the
 * GPXTrack object.
 */
public class TrackStatisticTemplate extends TemplateBase<DetailedTourOrPoi> {

	/**
	 * Read only inside assignData, so setParseElevationProfile must be called before the data is
	 * assigned to have any effect.
	 */
	private boolean mParseElevationProfile = true;
	/**
	 * Null until assignData runs; while it is null, onPageFinished starts no image loader.
	 */
	private GPXTrack mTrack;

	/**
	 * Constructor.
	 * @param context The Context.
	 */
	public TrackStatisticTemplate(Context context) {
		super(context);
	}

	@Override
	protected boolean shouldUpdateContent(DetailedTourOrPoi newData) {
		// Only GPXTrack data is accepted, which matches the unconditional cast in assignData.
		return newData instanceof GPXTrack;
	}

	@Override
	protected String getTemplateFilename() {
		return "gpxTrackStatisticTemplate.html";
	}

	/**
	 * Defines if the elevation profile should be loaded for this statistic.
	 * @param parse <code>true</code> when the elevation profile should be parsed as well.
	 */
	public void setParseElevationProfile(boolean parse) {
		this.mParseElevationProfile = parse;
	}

	@Override
	protected void assignData(Template template, DetailedTourOrPoi data) {
		// Stored before the title check, so the image loader is started even when the title is
		// null and nothing else gets assigned.
		mTrack = (GPXTrack) data;
		// Keeps at most one fractional digit and drops a trailing zero, for example 12.34 becomes
		// "12.3" and 5.0 becomes "5".
		DecimalFormat decimalFormat = new DecimalFormat("#.#");
		String title = data.getTitle();
		// With no title, no values are assigned and no block is parsed.
		if (title != null) {
			template.assign("title", title);
			String distance = data.getDistanceString();
			template.assign("distance", distance);
			template.assign("Entfernung_von_hier", getString(R.string.Entfernung_von_hier));
			template.assign("Allgemein", getString(R.string.Allgemein));
			template.assign("Zeit_insgesamt", getString(R.string.Zeit_insgesamt));
			template.assign("Zeit", getString(R.string.Zeit));
			template.assign("in_Bewegung", getString(R.string.in_Bewegung));
			template.assign("Strecke", getString(R.string.Strecke));
			template.assign("Gesamtgeschwindigkeit", getString(R.string.Gesamtgeschwindigkeit));
			template.assign("Geschwindigkeit", getString(R.string.Geschwindigkeit));
			template.assign("Zeit_pro_Strecke", getString(R.string.Zeit_pro_Strecke));
			template.assign("Strecke_pro_Zeit", getString(R.string.Strecke_pro_Zeit));
			template.assign("max", getString(R.string.max_));

			long timestamp = mTrack.getGpsTimestampInMillis();
			// A timestamp of 0 counts as unknown, and the lastModifiedBlock is then left unparsed;
			// its variables are assigned first so the parse picks them up.
			if (timestamp != 0) {
				SimpleDateFormat dFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
				template.assign("lastModified", dFormat.format(new Date(timestamp)));
				template.assign("Letzte_Aenderung", getString(R.string.Letzte_Aenderung));
				template.parse("lastModifiedBlock");
			}

			int timeInSeconds = mTrack.getRecordingTime();
			// Splits the seconds into hours, minutes and seconds without zero padding, for example
			// 3725 s gives "1 : 2 : 5".
			int seconds = timeInSeconds % 60;
			int minutes = (timeInSeconds / 60) % 60;
			int hours = timeInSeconds / 3600;
			template.assign("time", String.format("%d : %d : %d", hours, minutes, seconds));

			timeInSeconds = mTrack.getMovementTime();
			seconds = timeInSeconds % 60;
			minutes = (timeInSeconds / 60) % 60;
			hours = timeInSeconds / 3600;
			template.assign("timeOnMove", String.format("%d : %d : %d", hours, minutes, seconds));

			template.assign("length", UnitUtils.getLengthValue(data.getLength()).getValueWithUnit());
			template.assign("speed", decimalFormat.format(mTrack.getTotalAverageSpeed()));
			// Inverse of the average speed times 60: a speed of 4 gives 15, and a speed of 0 gives
			// Infinity, which DecimalFormat prints as its infinity symbol.
			template.assign("timePerLength", decimalFormat.format(1.0/mTrack.getTotalAverageSpeed() * 60.0));
			// Average speed divided by 60, for example 6 gives "0.1".
			template.assign("lengthPerTime", decimalFormat.format(mTrack.getTotalAverageSpeed()/60.0));

			template.assign("speedOnMove", decimalFormat.format(mTrack.getAverageSpeed()));
			template.assign("timePerLengthOnMove", decimalFormat.format(1.0/mTrack.getAverageSpeed() * 60.0));
			template.assign("lengthPerTimeOnMove", decimalFormat.format(mTrack.getAverageSpeed()/60.0));

			template.assign("maxSpeed", decimalFormat.format(mTrack.getMaxSpeed()));
			template.assign("Hoehe", getString(R.string.Hoehe));
			template.assign("Min_Hoehe", getString(R.string.Min_Hoehe));
			template.assign("Max_Hoehe", getString(R.string.Max_Hoehe));
			template.assign("Aufstieg", getString(R.string.Aufstieg));
			template.assign("Abstieg", getString(R.string.Abstieg));

			template.assign("minHeight", Integer.toString(mTrack.getMinAltitude()));
			template.assign("maxHeight", Integer.toString(mTrack.getMaxAltitude()));
			template.assign("ascent", Integer.toString(mTrack.getAscent()));
			template.assign("descent", Integer.toString(mTrack.getDescent()));

			// The profile block appears only when it is enabled and the data has geometry to draw.
			if (mParseElevationProfile && data.hasGeometry()) {
				template.parse("elevationProfile");
			}
		}
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		if (mTrack != null) {
			new ElevationProfileImageLoader(webView, mTrack).runOnThreadPool();
		}
	}

	/**
	 * Creates the elevation profile image off the UI thread and then sets it as the src of the
	 * page element with the id elevationProfileImage.
	 */
	protected static class ElevationProfileImageLoader extends AsynchronousTask<Void, Void, String> {
		private WebView mWebView;
		private DetailedTourOrPoi mTour;

		public ElevationProfileImageLoader(WebView webView, DetailedTourOrPoi track) {
			mWebView = webView;
			mTour = track;
		}

		@Override
		protected String doInBackground(Void... params) {
			// recorded tracks are stored in the tracks directory
			File tracksDir = MyApplication.getTracksDirectory();
			// Recorded gpxtrack items use the tracks directory itself, and every other type goes
			// into its .cache subdirectory.
			File cacheDir = new File(tracksDir, ".cache");

			if (!mTour.isOfType(DetailedTourOrPoiType.gpxtrack)) {
				// all other tours use the cache directory
				tracksDir = cacheDir;
			}

			// Each item gets its own folder named after its generated filename plus ".tour"; the
			// folder is created when missing, and the result of mkdirs is not checked.
			File trackDir = new File(tracksDir, mTour.generateFilename().concat(".tour"));
			if (!trackDir.exists()) {
				trackDir.mkdirs();
			}
			// The returned string becomes the image src; null means no image and leaves the page
			// unchanged.
			return GPXUtils.generateAndStoreElevationProfileImage(trackDir, mTour);
		}

		@Override
		protected void onPostExecute(String result) {
			// The page is updated only when an image was produced and the WebView is still shown.
			if (result != null && mWebView != null && mWebView.isShown()) {
				// The current time is added as a query parameter, so each load uses a new URL and
				// the WebView does not reuse a cached image stored at the same path.
				String js = "document.getElementById('elevationProfileImage').src='" +
						result + "?cachekey=" + System.currentTimeMillis() + "';";

				try {
					// evaluateJavascript exists from KitKat on, and older versions run the script
					// through a javascript: URL.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						mWebView.evaluateJavascript(js, null);
					} else {
						mWebView.loadUrl("javascript:" + js);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(getClass(), "Error executing js");
				}
			}
		}
	}
}
