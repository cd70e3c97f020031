/*
 * Maps object uris to the details screen for one object type given to the constructor.
 * canHandleUri accepts a uri only when it yields a non-empty id, and createIntent puts that id,
 * the type and an optional header into extras. Both use getObjectId, which cuts off the query and
 * one trailing slash.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailsTabActivity;

/**
 * Opens the details of one object: <code>menu://tour/&lt;id&gt;</code>,
 * <code>menu://poi/&lt;id&gt;</code> or <code>menu://skiresort/&lt;id&gt;</code>.
 */
public final class DirectObjectUri extends NavigationUri {

    private final String mType;

    public DirectObjectUri(final String type) {
        super("menu://" + type + "/");
        mType = type;
    }

    @Override
    public boolean canHandleUri(final String uri) {
        return uri != null && uri.startsWith(mScheme) && getObjectId(uri).length() > 0;
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        final Intent intent = new Intent(context, DetailsTabActivity.class);
        intent.putExtra("objectId", getObjectId(uri));
        intent.putExtra("objectType", mType);
        if (header != null) {
            intent.putExtra("headerText", header);
        }
        return intent;
    }

    private String getObjectId(final String uri) {
        String id = UriParser.dismissQuery(uri).substring(mScheme.length());
        if (id.endsWith("/")) {
            id = id.substring(0, id.length() - 1);
        }
        return id;
    }
}
