package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

/**
 * Top tips: <code>menu://toptips</code> opens the top-tip categories,
 * <code>menu://toptips[prefix=..]</code> / <code>[tagPrefix=..]</code> the categories filtered by
 * that prefix, and <code>menu://toptips[idOrTag]</code> the object list of that one top tip.
 */
public final class TopTipUri extends NavigationUri {

    public TopTipUri() {
        super("menu://toptips");
    }

    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        final String filter = UriParser.extractToptipFilter(uri);
        final String headerText = header != null ? header : context.getString(R.string.toptips);

        Intent intent = null;
        if (filter != null && !filter.startsWith("prefix=") && !filter.startsWith("tagPrefix=")) {
            final CategoryItem root = OAApiV2.instance(context).getCategoryTree(context, TreeType.TOPTIP);
            CategoryItem category = null;
            if (root != null) {
                category = root.findById(filter);
                if (category == null) {
                    category = root.findByNameOrTag(filter);
                }
            }
            if (category != null) {
                intent = new Intent(context, DetailListTabActivity.class);
                intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
                intent.putExtra("categoryIds", category.getIdOrChildIds());
                intent.putExtra("treeType", TreeType.TOPTIP.name());
                intent.putExtra("headerText", headerText);
            }
        }

        // No filter, a prefix filter, or a top tip that is not in the tree: the chooser shows the
        // (filtered) top-tip categories. An id filter is never handed on, so the chooser does not
        // come back here.
        if (intent == null) {
            intent = new Intent(context, CategoryChooserActivity.class);
            intent.putExtra("treeType", TreeType.TOPTIP.name());
            intent.putExtra("headerText", headerText);
            intent.putExtra("addAllOption", AppProperties.showAllObjectsOptionInLists());
            if (filter != null && (filter.startsWith("prefix=") || filter.startsWith("tagPrefix="))) {
                intent.putExtra("toptip_filter", filter);
            }
        }

        putSourceAndRegionIds(intent, uri);
        return intent;
    }
}
