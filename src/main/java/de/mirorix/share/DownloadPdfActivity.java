/*
 * Guides the user through the PDF download options and then hands the download off. On first
 * creation it adds a PdfCreationBackendFragment holding the tour id, title and length. If extended
 * layout options are enabled, it then shows a layout selection screen. Otherwise it sets fixed
 * complete-tour options with pictures and shows the general terms screen. The fragment callbacks
 * pass the chosen options to the backend and move between screens. On acceptance they enqueue the
 * backend's request and start DownloadNotificationService to watch it.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import de.mirorix.activities.ActionBarFragmentActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.GeneralTermsFragment;

public class DownloadPdfActivity extends ActionBarFragmentActivity implements PdfLayoutSelectionFragment.IPdfLayoutSelectionListener, PdfGeneralTermsFragment.IPdfGeneralTermsListener {
	public static final String KEY_TOUR_ID = "TOURID";
	public static final String KEY_TOUR_TITLE = "TOURTITLE";
	public static final String KEY_TOUR_LENGTH = "TOURLENGTH";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		setActionBarTitle(R.string.PDF_herunterladen);

		// Runs only on first creation, because after a recreate the fragment manager restores the
		// fragments and adding them again would create a second backend.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// If the intent exists but lacks these extras, the id and title become null and the
			// length becomes 0.
			arguments.putString(KEY_TOUR_ID, getIntent() != null ? getIntent().getStringExtra(KEY_TOUR_ID) : "");
			arguments.putString(KEY_TOUR_TITLE, getIntent() != null ? getIntent().getStringExtra(KEY_TOUR_TITLE) : "");
			arguments.putInt(KEY_TOUR_LENGTH, getIntent() != null ? getIntent().getIntExtra(KEY_TOUR_LENGTH, 0) : 0);

			PdfCreationBackendFragment backend = new PdfCreationBackendFragment();
			backend.setArguments(arguments);
			addFragment(backend);

			if (AppProperties.extendedPdfLayoutOptions()) {
				int tourLength = getIntent() != null ? getIntent().getIntExtra(KEY_TOUR_LENGTH, 0) : 0;
				Bundle args = new Bundle();
				args.putInt(KEY_TOUR_LENGTH, tourLength);
				PdfLayoutSelectionFragment layoutSelectionFragment = new PdfLayoutSelectionFragment();
				layoutSelectionFragment.setArguments(args);
				setAsFirstFragment(layoutSelectionFragment);
			} else {
				PdfLayoutOptions options = new PdfLayoutOptions(PdfLayoutOptions.LayoutType.COMPLETE_TOUR);
				options.includePictures(true);
				backend.setOptions(options);
				setAsFirstFragment(new PdfGeneralTermsFragment());
			}

		}
	}

	@Override
	public void onLayoutSelected(PdfLayoutOptions options) {
		getBackend().setOptions(options);
		setFragment(new PdfGeneralTermsFragment());
	}

	@Override
	public void onReadGeneralTerms() {
		setFragment(new GeneralTermsFragment());
	}

	@Override
	public void onGeneralTermsAccepted() {
		Toast.makeText(MyApplication.getAppContext(), R.string.Datei_wird_heruntergeladen___, Toast.LENGTH_LONG).show();
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// The service filters completion broadcasts by the id that enqueue returns. Passing the
		// PDF MIME type makes its notification open the file directly instead of the downloads
		// list.
		long enqueue = downloadManager.enqueue(getBackend().createDownloadRequest());
		Intent intent = new Intent(this, DownloadNotificationService.class);
		intent.putExtra(DownloadNotificationService.KEY_ENQUEUE, enqueue);
		intent.putExtra(DownloadNotificationService.KEY_MESSAGE_ID, R.string.Tour_PDF_heruntergeladen);
		intent.putExtra(DownloadNotificationService.KEY_MIMETYPE, "application/pdf");
		startService(intent);
		finish();
	}

	@Override
	public void onCancelGeneralTerms() {
		// Declining the terms closes the activity without enqueuing anything.
		finish();
	}

	private PdfCreationBackendFragment getBackend() {
		return getFragment(PdfCreationBackendFragment.class);
	}
}
