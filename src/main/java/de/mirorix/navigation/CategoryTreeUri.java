package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.TreeType;

import java.util.Locale;

/**
 * Opens the category tree of one object family (<code>menu://tours</code>, <code>menu://pois</code>,
 * <code>menu://huts</code>, <code>menu://offers</code>, <code>menu://conditions</code>), in the
 * what-where filter when the app uses it, else in the category chooser. An optional query may
 * restrict sources and regions.
 */
public final class CategoryTreeUri extends NavigationUri {

    private final TreeType mTreeType;

    public CategoryTreeUri(final TreeType treeType) {
        super("menu://" + treeType.name().toLowerCase(Locale.GERMAN) + "s");
        mTreeType = treeType;
    }

    @Override
    public boolean canHandleUri(final String uri) {
        // Exact match apart from the query, so object lists like menu://tours/1,2 stay with
        // ObjectListUri.
        return uri != null && mScheme.equals(UriParser.dismissQuery(uri));
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        final Intent intent;
        // Conditions have no what-where filter; their tree is always shown as a category list.
        if (AppProperties.includeWhatWhereFilter() && mTreeType != TreeType.CONDITION) {
            intent = new Intent(context, WWFilterActivity.class);
        } else {
            intent = new Intent(context, CategoryChooserActivity.class);
            intent.putExtra("addAllOption", AppProperties.showAllObjectsOptionInLists());
        }
        intent.putExtra("treeType", mTreeType.name());
        if (header != null) {
            intent.putExtra("headerText", header);
        }

        putSourceAndRegionIds(intent, uri);
        return intent;
    }
}
