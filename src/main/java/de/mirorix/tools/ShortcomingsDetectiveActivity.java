/*
 * Reports a signpost problem in two pages, an intro and a form, each built by replacing the whole
 * content view; mMainPage records which page is shown and is saved with the instance state so a
 * restart rebuilds the same page. The photo picker is a PhotoSelectionFragment found by
 * PHOTOS_TAG, so showMainPage, onBackPressed and sendReport all reach the same instance.
 * sendReport gathers the free text, the related object title, the last known position and the
 * selected photos into one mail intent, and the activity finishes only once a mail app chooser was
 * started.
 */
package de.mirorix.tools;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.bundles.ImageWithTitle;
import de.mirorix.fragments.PhotoSelectionFragment;
import de.mirorix.location.LocationFormat;
import de.mirorix.location.LocationManagement;
import de.mirorix.utils.Log;

import java.util.ArrayList;

/**
 * Report of a damaged or wrong signpost: an intro page, then a page with a free text and photos,
 * sent as an e-mail (with the photos attached and the current position) to the address of
 * sign_error_email_address. Extras: "headerText", optionally "relatedObjectTitle".
 */
public class ShortcomingsDetectiveActivity extends ActionBarActivity {

	private static final String MAIN_PAGE_KEY = "mainpage";
	private static final String PHOTOS_TAG = "shortcomings_photos";

	/**
	 * True only while the form page is shown; onSaveInstanceState stores it and onCreate reads it
	 * back to choose the page.
	 */
	private boolean mMainPage = false;
	private EditText mDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String header = getIntent().getStringExtra("headerText");
		if (header != null) {
			setActionBarTitle(header);
		}

		// The photo fragment comes back by itself after a restart and needs its container.
		if (savedInstanceState != null && savedInstanceState.getBoolean(MAIN_PAGE_KEY, false)) {
			// False skips adding a photo fragment here, so only the instance the fragment manager
			// brings back is used.
			showMainPage(false);
		} else {
			showFirstPage();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(MAIN_PAGE_KEY, mMainPage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// With an empty back stack, Back on the form page returns to the intro instead of closing
		// the activity; otherwise the fragment manager or the activity handles Back as usual.
		if (mMainPage && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			// The photo fragment is dropped so the next "next" tap adds a new, empty one through
			// showMainPage(true).
			removePhotoFragment();
			showFirstPage();
		} else {
			super.onBackPressed();
		}
	}

	private void showFirstPage() {
		mMainPage = false;
		setContentView(R.layout.shortcomings_detective_first);

		ImageView image = (ImageView) findViewById(R.id.shortcomings_detective_first_image);
		if (image != null) {
			image.setImageResource(R.drawable.iconnav_btn_maengelreporter);
		}
		setTextOrHide(R.id.shortcomings_detective_first_title, getIntent().getStringExtra("headerText"));
		setTextOrHide(R.id.shortcomings_detective_first_text, getString(R.string.sign_error_intro_text));
		setTextOrHide(R.id.shortcomings_detective_first_description, getIntent().getStringExtra("relatedObjectTitle"));

		TextView next = (TextView) findViewById(R.id.shortcomings_detective_next_button);
		next.setText(R.string.Los_gehts_);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMainPage(true);
			}
		});
	}

	private void showMainPage(boolean addPhotoFragment) {
		mMainPage = true;
		setContentView(R.layout.shortcomings_detective_main);

		setTextOrHide(R.id.shortcomings_detective_title, getString(R.string.sign_error_freetext_title));
		mDescription = (EditText) findViewById(R.id.shortcomings_detective_description);
		mDescription.setHint(R.string.sign_error_freetext_placeholder);

		TextView send = (TextView) findViewById(R.id.shortcomings_detective_next_button);
		send.setText(R.string.Senden);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendReport();
			}
		});

		// The tag check keeps a second call from adding a second photo fragment into the same
		// container.
		if (addPhotoFragment && getSupportFragmentManager().findFragmentByTag(PHOTOS_TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.shortcomings_detective_photos, new PhotoSelectionFragment(), PHOTOS_TAG).commit();
		}
	}

	private void removePhotoFragment() {
		PhotoSelectionFragment photos = (PhotoSelectionFragment) getSupportFragmentManager().findFragmentByTag(PHOTOS_TAG);
		if (photos != null) {
			// Allowing state loss lets the removal go through even when the instance state was
			// already saved.
			getSupportFragmentManager().beginTransaction().remove(photos).commitAllowingStateLoss();
		}
	}

	/**
	 * A missing view is ignored, and a null or empty text hides the view with GONE so it takes no
	 * space.
	 */
	private void setTextOrHide(int viewId, String text) {
		TextView view = (TextView) findViewById(viewId);
		if (view == null)
			return;
		if (text != null && text.length() > 0) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Hands the report to a mail app: the intro text of sign_error_email_text, the object, the
	 * free text, the position and the photos as attachments.
	 */
	private void sendReport() {
		String description = mDescription.getText().toString().trim();
		// A description that is empty after trimming blocks sending; photos alone are not enough.
		if (description.length() == 0) {
			Toast.makeText(this, R.string.Bitte_gib_die_noch_fehlenden_Daten_an_, Toast.LENGTH_LONG).show();
			return;
		}
		StringBuilder text = new StringBuilder(getString(R.string.sign_error_email_text));
		String relatedObject = getIntent().getStringExtra("relatedObjectTitle");
		if (relatedObject != null && relatedObject.length() > 0) {
			text.append("\n\n").append(relatedObject);
		}
		text.append("\n\n").append(getString(R.string.Beschreibung)).append(":\n").append(description);
		// The position line is added only when a last known location exists, so the mail may have
		// no coordinates.
		if (LocationManagement.instance().hasLastKnownLocation()) {
			Location location = LocationManagement.instance().getLastKnownLocation();
			text.append("\n\n").append(getString(R.string.Standort)).append(": ")
					.append(LocationFormat.getCoordinateDegreesWithAltitudeString(location));
		}

		ArrayList<Uri> attachments = new ArrayList<Uri>();
		PhotoSelectionFragment photos = (PhotoSelectionFragment) getSupportFragmentManager().findFragmentByTag(PHOTOS_TAG);
		if (photos != null && photos.getSelectedImages() != null) {
			for (ImageWithTitle image : photos.getSelectedImages()) {
				// Images without a path are skipped, so the attachment count can be lower than the
				// number of selected images.
				if (image.getPath() != null) {
					attachments.add(Uri.parse(image.getPath()));
				}
			}
		}

		// One attachment uses ACTION_SEND with a single EXTRA_STREAM, while two or more use
		// ACTION_SEND_MULTIPLE with a list; for example, three photos give a list of three Uris.
		Intent mail = new Intent(attachments.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		mail.setType(attachments.isEmpty() ? "message/rfc822" : "image/jpeg");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.sign_error_email_address)});
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sign_error_email_subject));
		mail.putExtra(Intent.EXTRA_TEXT, text.toString());
		if (attachments.size() == 1) {
			mail.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
		} else if (attachments.size() > 1) {
			mail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
		}

		try {
			startActivity(Intent.createChooser(mail, getString(R.string.Per_Email_verschicken)));
			// The activity closes only after the chooser started; if no mail app exists it stays
			// open, so the typed text is kept.
			finish();
		} catch (ActivityNotFoundException e) {
			Log.e(getClass(), "no mail app: " + e);
			Toast.makeText(this, R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_, Toast.LENGTH_LONG).show();
		}
	}
}
