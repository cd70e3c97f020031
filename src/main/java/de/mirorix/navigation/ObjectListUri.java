/*
 * Opens a list of objects whose ids are given in a URI starting with a domain and a pluralised
 * tree type. Three factories choose the domain: "menu", "oageneric" or the configured API key.
 * createIntent reads the ids from the path and an optional "sort" query parameter as start tab. It
 * picks a header from the caller's title or a per-type string resource and returns an intent for
 * DetailListTabActivity in extern object list mode.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.util.Locale;

public class ObjectListUri extends NavigationUri {

    private String mObjectIds;
    private String mStartTabKey;

    private TreeType mTreeType;

    private ObjectListUri(String domain, TreeType type) {
        super(domain + "://" + type.name().toLowerCase(Locale.GERMAN) + "s");
        mTreeType = type;
    }

    public static ObjectListUri createObjectListUri(TreeType type) {
        return new ObjectListUri("menu", type);
    }

    public static ObjectListUri createInternObjectListUri(TreeType type) {
        return new ObjectListUri("oageneric", type);
    }

    public static ObjectListUri createExternObjectListUri(TreeType type) {
        return new ObjectListUri(AppProperties.getApiSettings().getApiKey(), type);
    }

    @Override
    public boolean canHandleUri(String uri) {
        // The URI must extend past the prefix; the bare prefix alone is rejected.
        return (uri != null && uri.startsWith(mScheme) && !uri.equals(mScheme));
    }

    @Override
    public Intent createIntent(final Context context, final String title, final String uri) {
        Intent intent = null;
        final Uri parsedUri = Uri.parse(uri);
        Log.e(ObjectListUri.class, "parsed Uri: " + parsedUri.toString());
        mObjectIds = parsedUri.getPath().replace("/", "");
        mStartTabKey = parsedUri.getQueryParameter("sort");

        String headerText = null;
        if (mObjectIds != null) {
            intent = new Intent(context, DetailListTabActivity.class);
            intent.putExtra("externObjectIds", mObjectIds);

            if (mStartTabKey != null) {
                intent.putExtra("startTabKey", mStartTabKey);
            }

            // An explicit title always wins. Otherwise the header comes from the tree type, and
            // types not listed leave it null, so no header extra is added.
            if (title != null) {
                headerText = title;
            } else {
                if (mTreeType != null) {
                    switch (mTreeType) {
                        case POI:
                            headerText = context.getString(R.string.POIs);
                            break;

                        case TOUR:
                            headerText = context.getString(R.string.Touren);
                            break;

                        case OFFER:
                            headerText = context.getString(R.string.Angebote);
                            break;

                        case HUT:
                            headerText = context.getString(R.string.Huetten);
                            break;

                        case SKIRESORT:
                            headerText = context.getString(R.string.Skigebiete);
                            break;

                        case CONDITION:
                            headerText = context.getString(R.string.Bedingungen);
                            break;

                        case TOPTIP:
                            headerText = context.getString(R.string.toptips);
                            break;

                        default:
                            break;
                    }
                }
            }
            if (headerText != null) {
                intent.putExtra("headerText", headerText);
            }
            intent.putExtra("treeType", mTreeType.name());
            intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_EXTERN_OBJECT_LIST);
        }
        return intent;
    }
}
