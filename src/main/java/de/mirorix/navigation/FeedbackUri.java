/*
 * Builds an ACTION_SEND email intent for feedback: recipient and subject come from string
 * resources, and the body carries the API user agent as device information. The subject falls back
 * to a fixed prefix plus the app name when its resource is missing or empty.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.MyApplication;

public final class FeedbackUri extends NavigationUri {

    public FeedbackUri() {
        super("menu://feedback");
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        final String recipient = MyApplication.getStringValue(R.string.feedback_recipient);
        String subject = null;
        // A missing subject resource is swallowed so subject stays null and the fallback below
        // applies.
        try {
            subject = MyApplication.getStringValue(R.string.feedback_subject);
        } catch (Resources.NotFoundException e) {
        }

        if (subject == null || subject.equals("")) {
            subject = MyApplication.getStringValue(R.string.Feedback_fuer_).concat(MyApplication.getStringValue(R.string.app_name));
        }

        final String userAgent = OAApiV1.instance(context).getUserAgentHeaderValue();
        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "\n\nGer\u00e4teinformationen:\n".concat(userAgent.concat("\n")));
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        return intent;
    }
}
