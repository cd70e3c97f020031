/*
 * Runs an altitude-collecting contest screen on top of AltitudeCollector and shows the overall and
 * the current collected altitude. On a fresh start, an intro asset page is opened first if one
 * exists. Collecting starts only after that intro returns RESULT_OK, or after a recreated activity
 * restores a closed intro. When the overall sum reaches the target, a mail form opens once and a
 * raffle menu item appears. The flags mIntroClosed and mFormularOpened are saved and restored
 * together with the collector values.
 */
package de.mirorix.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.activities.AssetViewActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.images.AssetImageLoader;
import de.mirorix.utils.AssetUtils;
import de.mirorix.utils.Log;

public class AltitudeCollectorActivity extends ActionBarActivity {

	private static final String INTRO_CLOSED_KEY = "introclosed";
	private static final String FORMULAR_OPENED_KEY = "formularopened";
	public static final String ALTITUDE_SUM_KEY = "altitudeSum";

	/**
	 * The request codes tell apart the result of the intro screen from the result of the mail form
	 * in onActivityResult.
	 */
	private static final int INTRO_REQUEST_CODE = 303;
	private static final int FINISHED_REQUEST_CODE = 304;

	private TextView mOverallAltitudeView;
	private TextView mCurrentAltitudeView;

	/**
	 * Collecting is started only when this is true.
	 */
	private boolean mIntroClosed;
	/**
	 * Keeps the mail form from opening again on every increase, and is reset once the form
	 * returns.
	 */
	private boolean mFormularOpened;

	private int mAltitudeToCollect;
	private AltitudeCollector mCollector;

	private String mTitle;

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState, Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_altitude_collector);

		ImageView image = (ImageView) findViewById(R.id.altitudeCollectorImage);
		String imageUrl = AssetUtils.getImageUrl(this, "altitude_collector_top_image.png");
		if (imageUrl != null) {
			AssetImageLoader imageLoader = AssetImageLoader.getInstance(this);
			imageLoader.setImage(image, imageUrl);
		}

		mTitle = getIntent().getStringExtra("headerKey");
		setActionBarTitle(mTitle);

		mOverallAltitudeView = (TextView) findViewById(R.id.overallAltitude);
		mCurrentAltitudeView = (TextView) findViewById(R.id.currentAltitude);

		// altitude sum to collect from the intent, 500 by default
		mAltitudeToCollect = getIntent().getIntExtra(ALTITUDE_SUM_KEY, 500);

		mCollector = new AltitudeCollector(this, new AltitudeCollector.IAltitudeCollectorListener() {
			@Override
			public void onCollectedAltitudeIncreased() {
				updateAltitude();
			}
		});

		// At this point the values come only from the settings total, because no collecting has
		// run yet.
		updateView();
		mIntroClosed = false;
		// If the target is already reached at start, the form counts as opened, so it does not pop
		// up by itself; the menu item still offers it.
		mFormularOpened = mCollector.getOverallCollectedAltitude() >= mAltitudeToCollect;

		String assetPath = AssetUtils.getUrl(this, "altitude_collector_intro.html");
		// The intro opens only on a fresh start; after a recreation, onRestoreInstanceState
		// resumes collecting instead.
		if (assetPath != null && instanceState == null) {
			Log.d(getClass(), "opening custom intro for altitude collector");

			Intent result = new Intent(this, AssetViewActivity.class);
			result.putExtra("headerText", mTitle);
			result.putExtra("assetPath", assetPath);
			result.putExtra("resultUrl", "continue://collector");
			startActivityForResult(result, INTRO_REQUEST_CODE);
		}
	}

	@Override
	public void onDestroy() {
		// stopCollecting does nothing when no recorder was started.
		mCollector.stopCollecting();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.enter_raffle_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The raffle item is visible exactly when the overall sum is at or above the target.
		menu.findItem(R.id.enter_raffle_menu_item).setVisible(mAltitudeToCollect <= mCollector.getOverallCollectedAltitude());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.enter_raffle_menu_item) {
			openRaffleForm();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(INTRO_CLOSED_KEY, mIntroClosed);
		outState.putBoolean(FORMULAR_OPENED_KEY, mFormularOpened);
		// Collector values are written into the same bundle under their own keys.
		mCollector.saveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mIntroClosed = savedInstanceState.getBoolean(INTRO_CLOSED_KEY);
			mFormularOpened = savedInstanceState.getBoolean(FORMULAR_OPENED_KEY);
			// The collector values are restored before the view is refreshed, and collecting
			// resumes only if the intro was closed earlier.
			mCollector.loadFromInstanceState(savedInstanceState);
			updateView();
			startLocationListening();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INTRO_REQUEST_CODE) {
			// Only an OK result from the intro starts collecting; any other result finishes the
			// activity.
			if (resultCode == Activity.RESULT_OK) {
				mIntroClosed = true;
				startLocationListening();
				setProgressBarIndeterminateVisibility(false);
			} else {
				// cancel and close the activity
				finish();
			}

		} else if (requestCode == FINISHED_REQUEST_CODE) {
			// After the form returns, the next increase still at or above the target opens it
			// again, for example target 500, form shown at 520, reopened at 530.
			mFormularOpened = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startLocationListening() {
		if (mIntroClosed) {
			mCollector.startCollecting();
		}
	}

	private void updateAltitude() {
		updateView();
		if (mAltitudeToCollect <= mCollector.getOverallCollectedAltitude()) {
			if (!mFormularOpened) {
				openRaffleForm();
			}
			// Makes onPrepareOptionsMenu run again so the raffle item becomes visible.
			supportInvalidateOptionsMenu();
		}
	}

	private void updateView() {
		// Both text views come from the same layout, so only one of them is checked.
		if (mOverallAltitudeView != null) {
			mOverallAltitudeView.setText(mCollector.getOverallAltitudeString());
			mCurrentAltitudeView.setText(mCollector.getCurrentAltitudeString());
		}
	}

	private void openRaffleForm() {
		// Set before the asset check, so a missing form asset also stops the automatic attempts.
		mFormularOpened = true;

		String assetPath = AssetUtils.getUrl(this, "altitude_collector_sendmail.html");
		if (assetPath != null) {
			Log.d(getClass(), "opening success screen for altitude collector");

			Intent intent = new Intent(this, SendMailActivity.class);
			intent.putExtra("headerText", mTitle);
			intent.putExtra("assetPath", assetPath);
			// The recipient is passed as a string resource id, not as resolved text.
			intent.putExtra("recipient", R.string.altitude_collector_email_address);
			intent.putExtra("subject", AppProperties.getAltitudeCollectorSubject());
			// The mail text is built from the overall sum at the moment the form opens.
			String template = ContestEmailCreator.createAltitudeCollectorMailTemplate(mCollector.getOverallCollectedAltitude());
			intent.putExtra("text_template", template);
			startActivityForResult(intent, FINISHED_REQUEST_CODE);
		}
	}
}
