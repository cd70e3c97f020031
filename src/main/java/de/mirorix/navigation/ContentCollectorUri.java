package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.SetDefinition;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.tools.ContentCollectorActivity;

import java.util.ArrayList;

public class ContentCollectorUri extends NavigationUri {

    public ContentCollectorUri() {
        super("menu://collector");
    }

    @Override
    public Intent createIntent(final Context context, final String header, String uri) {
        Intent intent = null;

        String menuUri = UriParser.dismissQuery(uri);

        ArrayList<Integer> goalList = new ArrayList<Integer>();

        String goals = menuUri.substring(menuUri.lastIndexOf('/') + 1);

        if (goals != null) {
            // Spaces are removed before splitting, so "1, 2" yields [1, 2]; entries that are not
            // integers, such as an empty string, are skipped through the caught
            // NumberFormatException.
            String[] goalStrings = TextUtils.split(goals.replaceAll(" ", ""), ",");
            int goalInt;
            for (String goalString : goalStrings) {
                try {
                    goalInt = Integer.parseInt(goalString);
                    goalList.add(goalInt);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }


        String objectIds = menuUri.substring(0, menuUri.lastIndexOf('/'));
        objectIds = objectIds.substring(objectIds.lastIndexOf('/') + 1);

        String treeTypeName = menuUri.replace("menu://collector/", "");
        treeTypeName = treeTypeName.substring(0, treeTypeName.lastIndexOf('/'));
        if (treeTypeName.indexOf('/') > -1) {
            treeTypeName = treeTypeName.substring(0, treeTypeName.lastIndexOf('/'));
        }
        else {
            treeTypeName = "";
        }

        boolean hasObjects = !treeTypeName.equals("");
        TreeType treeType;
        if (hasObjects) {
            treeType = TreeType.getByName(treeTypeName);
        }
        else {
            treeType = TreeType.POI;
        }


        final OAApiV2 api = OAApiV2.instance(context);
        CategoryItem root = api.getCategoryTree(context, treeType);

        // Without a tree type the id segment is a category id looked up in the POI tree. With a
        // tree type the tree root stays the category and the segment is used as object ids.
        if (!hasObjects) {
            if (root != null) {
                root = root.findById(objectIds);
            }
            else {
                root = null;
            }
        }

        if (root != null) {
            final SetDefinition setDefinition = new SetDefinition(header, treeType);
            setDefinition.setCategoryIds(root.getId());
            if (hasObjects) {
                setDefinition.setObjectIds(objectIds);
            }

            intent = new Intent(context, ContentCollectorActivity.class);
            intent.putExtra("objectSetDefinition", setDefinition);
            intent.putExtra("collector_name", header);
            intent.putExtra("collector_uri", uri);
            intent.putIntegerArrayListExtra("collector_goals", goalList);
            // The intro flag is true only when an auto-start collector item is configured.
            intent.putExtra("openintro", (AppProperties.getAutoStartContentCollectorNavigationItem() != null));
        }

        return intent;
    }
}
