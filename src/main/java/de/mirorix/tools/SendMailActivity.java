package de.mirorix.tools;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import de.mirorix.activities.AssetViewActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.fragments.AssetWebViewFragment;
import de.mirorix.utils.Log;
import de.mirorix.utils.WebViewExtractor;

/**
 * Contest form: shows the HTML form at "assetPath" and, when it is sent ("continue://form"),
 * reads the user's entries, fills them into "text_template" and hands an e-mail to "recipient"
 * (a string resource id) with "subject" to the mail app. The result is RESULT_OK once the mail
 * was handed over.
 */
public class SendMailActivity extends AssetViewActivity implements WebViewExtractor.IExtractorListener {

	public static final String KEY_RECIPIENT = "recipient";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_TEXT_TEMPLATE = "text_template";

	@Override
	protected Bundle createWebViewFragmentBundle(Intent intent) {
		Bundle bundle = super.createWebViewFragmentBundle(intent);
		bundle.putBundle(AssetWebViewFragment.KEY_EXTRACTOR_KEYS, ContestEmailCreator.createWebExtractionBundle());
		return bundle;
	}

	// The form is read again when the page pauses; only the first complete reading sends a mail.
	private boolean mMailHandedOver = false;

	@Override
	public void onDataExtracted(Intent data) {
		if (mMailHandedOver)
			return;
		// a raffle entry without a name or without the terms accepted is refused; the page stays for the missing data
		if (isEmpty(data.getStringExtra("firstname")) || isEmpty(data.getStringExtra("lastname"))
				|| !data.getBooleanExtra("teilnahmebedingungen", false)) {
			Toast.makeText(this, R.string.Bitte_gib_die_noch_fehlenden_Daten_an_, Toast.LENGTH_LONG).show();
			return;
		}

		String template = getIntent().getStringExtra(KEY_TEXT_TEMPLATE);
		String text = ContestEmailCreator.assignUserData(template != null ? template : "", data);

		int recipientResId = getIntent().getIntExtra(KEY_RECIPIENT, 0);
		String recipient = recipientResId != 0 ? getString(recipientResId) : "";

		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("message/rfc822");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
		mail.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra(KEY_SUBJECT));
		mail.putExtra(Intent.EXTRA_TEXT, text);
		String sender = ContestEmailCreator.getEmail(data);
		if (sender != null && sender.length() > 0)
			mail.putExtra(Intent.EXTRA_CC, new String[]{sender});

		try {
			startActivity(Intent.createChooser(mail, getString(R.string.Per_Email_verschicken)));
		} catch (ActivityNotFoundException e) {
			Log.e(getClass(), "no mail app: " + e);
			Toast.makeText(this, R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_, Toast.LENGTH_LONG).show();
			return;
		}

		mMailHandedOver = true;
		setResult(RESULT_OK);
		finish();
	}

	private static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}
}
