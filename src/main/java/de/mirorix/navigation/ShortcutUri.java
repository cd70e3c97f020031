package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.CategoryChooserActivity;
import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.activities.DetailsTabActivity;
import de.mirorix.activities.RegionChooserActivity;
import de.mirorix.activities.WWFilterActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;

import java.util.Locale;

public final class ShortcutUri extends NavigationUri {
    private TreeType mTreeType;

    public ShortcutUri(final TreeType treeType) {
        super("shortcut://" + treeType.name().toLowerCase(Locale.GERMAN));
        mTreeType = treeType;
    }


    @Override
    public Intent createIntent(final Context context, final String header, final String uri) {
        Intent intent = null;

        final String[] sourceIds = UriParser.parseSourceIds(uri);
        final String[] regions = UriParser.parseRegionIds(uri);

        final String menuUri = UriParser.dismissQuery(uri);
        final String categoryTag = menuUri.substring(menuUri.lastIndexOf('/') + 1);

        String categoryId = menuUri.lastIndexOf('/') >= 0 ? menuUri.substring(0, menuUri.lastIndexOf('/')) : menuUri;
        categoryId = categoryId.substring(categoryId.lastIndexOf('/') + 1);


        final OAApiV2 api = OAApiV2.instance(context);
        CategoryItem root = api.getCategoryTree(context, mTreeType);

        boolean showAll = false;
        // The id "all" requests the full list: showAll skips the subcategory chooser and the
        // lookup uses id "0" instead.
        if (categoryId != null && categoryId.equals("all")) {
            showAll = true;
            categoryId = "0";
        }

        CategoryItem category;
        if (root != null) {
            category = root.findById(categoryId);
        } else {
            category = null;
        }

        // When the id lookup fails, the tag is tried as a category name or tag.
        if (category == null && root != null) {
            category = root.findByNameOrTag(categoryTag);
        }

        // if category could not be found in category tree, try to open a detail screen instead
        if (category == null) {
            // An unknown category treats the tag as an object id for a details screen.
            intent = new Intent(context, DetailsTabActivity.class);
            intent.putExtra("objectId", categoryTag);
            intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
        }
        // if the category could be found in category tree, open the category list or continue with the regionfilter to list if no regions are specified
        else {
            // category is valid and has children => open category chooser to select subcategory
            if (category.hasChildren() && !showAll) {
                if (AppProperties.includeWhatWhereFilter()) {
                    intent = new Intent(context, WWFilterActivity.class);
                    intent.putExtra("categoryRootId", category.getId());
                } else {
                    intent = new Intent(context, CategoryChooserActivity.class);
                    intent.putExtra("addAllOption", AppProperties.showAllObjectsOptionInLists());
                    intent.putExtra("categoryRootId", category.getId());
                }
            }
            // category has no children or all objects are requested => open the objectlist
            else {
                // The region chooser opens only when the query has no regions, the region filter
                // is enabled and the category is not the root. It returns early, so the shared
                // extras below are not added; it sets its own tree type and header.
                if (regions == null && AppProperties.includeRegionFilter() && !category.isRoot()) {
                    final Intent intentOut = new Intent(context, RegionChooserActivity.class);
                    intentOut.putExtra("treeType", mTreeType.name());
                    intentOut.putExtra("categoryName", categoryTag);
                    intentOut.putExtra("categoryIds", category.getId());
                    intentOut.putExtra("headerText", context.getString(R.string.Region_waehlen));
                    return intentOut;
                } else {
                    intent = new Intent(context, DetailListTabActivity.class);
                    intent.putExtra("categoryIds", category.getId());
                    intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
                }
            }
        }

        // Runs for every branch except the region chooser and replaces any header set earlier.
        intent.putExtra("headerText", header);
        intent.putExtra("treeType", mTreeType.name());
        if (sourceIds != null) {
            intent.putExtra("source_ids", sourceIds);
        }
        if (regions != null) {
            intent.putExtra("regions", regions);
        }

        return intent;
    }
}
