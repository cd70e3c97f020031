/*
 * Builds the two menu navigation entries for ski resorts, the snow report and the ski resort list,
 * and turns a matching uri into an intent for the detail list screen. The two static factories are
 * the only way to construct it, since the constructor is private. Each factory fixes the scheme,
 * the snow report flag and the header string. createIntent copies these into the intent, together
 * with category ids from the ski resort category tree and any source and region ids parsed from
 * the uri.
 */
package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

public final class SkiResortUri extends NavigationUri {

	private boolean mIsSnowReport;
	private int mHeaderResId;

	private SkiResortUri(final String scheme) {
		super("menu://" + scheme);
	}

	public static SkiResortUri createSnowReportUri() {
		SkiResortUri result = new SkiResortUri("snowreport");
		result.mIsSnowReport = true;
		result.mHeaderResId = R.string.Schneebericht;
		return result;
	}

	public static SkiResortUri createSkiResortListUri() {
		SkiResortUri result = new SkiResortUri("skiresortsList");
		result.mIsSnowReport = false;
		result.mHeaderResId = R.string.Skigebiete;
		return result;
	}

	@Override
	public boolean canHandleUri(final String uri) {
		// Accepts a uri only when the whole string equals the inherited mScheme field.
		return mScheme.equals(uri);
	}

	@Override
	public Intent createIntent(final Context context, final String headerText, final String uri) {
		Log.e(SkiResortUri.class, "trying to find positions for snowreport");
		OAApiV2 api = OAApiV2.instance(context);
		CategoryItem skiresortTree = api.getCategoryTree(context, TreeType.SKIRESORT);
		String categoryIds = (skiresortTree == null) ? null : skiresortTree.getIdOrChildIds();
		Intent result = new Intent(context, DetailListTabActivity.class);
		// Without a category tree, none of the list extras are set, the header included, but the
		// intent still targets the list activity.
		if (categoryIds != null) {
			result.putExtra("categoryIds", categoryIds);
			result.putExtra("snowreport", mIsSnowReport);
			result.putExtra("treeType", TreeType.SKIRESORT.name());
			result.putExtra("headerText", context.getString(mHeaderResId));
		}

		String[] ids = UriParser.parseSourceIds(uri);
		if (ids != null) {
			result.putExtra("source_ids", ids);
		}

		String[] regions = UriParser.parseRegionIds(uri);
		if (regions != null) {
			result.putExtra("regions", regions);
		}

		return result;
	}

}
