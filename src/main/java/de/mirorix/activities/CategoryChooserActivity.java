/*
 * Lets the user walk down a category tree of a chosen type and routes the final choice onward.
 * onCreate takes the tree type, header and filters either from the path of a launching URI or from
 * intent extras, sizes the background image and placeholders for the orientation, and may add a
 * banner ad. showRoot then loads the tree on a background thread through LoadTreeTask, optionally
 * narrowed by a toptip name or tag prefix, and shows the children of the root or of a configured
 * subroot in a CategoryListFragment. Taps come back through onSelectCategoryRequest, which
 * descends further, returns the choice to a calling activity, or opens the detail list or region
 * chooser.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.application.NavigationLayout;
import de.mirorix.fragments.CategoryListFragment;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.images.ImageLoader;
import de.mirorix.navigation.TopTipUri;
import de.mirorix.navigation.UriParser;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.Log;

import java.util.List;

public class CategoryChooserActivity extends ActionBarFragmentActivity implements
        CategoryListFragment.ICategoryChooserListener {
    /**
     * Set in onCreate; passed to the tree loader and forwarded by its enum name to later screens.
     */
    private TreeType mTreeType;
    /**
     * Top node of the shown tree; null until the first load completes, and onSelectCategoryRequest
     * searches it for tapped ids.
     */
    private CategoryItem mRoot;
    private String mHeaderText;
    /**
     * Optional id of a subtree to start from; when the loaded tree contains it, that node becomes
     * mRoot and its list is shown as first fragment.
     */
    private String mRootCategoryId;
    /**
     * Passed to getChildrenIds and getChildrenNames so each list can carry an extra entry labelled
     * with the Alles_in string, which onSelectCategoryRequest treats as choosing the whole
     * category.
     */
    private boolean mAddAllOption;
    /**
     * Null while no region was chosen; onSelectCategoryRequest then routes through the region
     * chooser if region filtering is enabled.
     */
    private String[] mRegionIds;
    private String[] mSourceIds;
    private AdView adView;
    private RelativeLayout adViewLayout;
    /**
     * Only set for filters starting with "prefix=" or "tagPrefix="; LoadTreeTask narrows the
     * loaded tree with it.
     */
    private String mToptipPrefixFilter;
    /**
     * Share of the height with no content, from DimensionUtils; it enlarges the weight sum and, in
     * portrait, one of the two weighted views.
     */
    private float mNoContentTopPercent;
    /**
     * Weight sum of the weighted layout: 100 plus the no-content share, e.g. 12 gives 112.
     */
    private float mWeight;

    private ImageView mBackgroundImageView;

    // Views to be adjusted on orientation changes
    private View mPlaceHolderViewTop;
    private View mFragmentContainer;

    // Settings/Layout Informations of/for the menu
    private NavigationLayout mLayoutSettings;

    /**
     * Listener to pass the tree, loaded inside the background, back to the UI elements.
     */
    private interface ITreeLoadedListener {
        public void onTreeLoaded(CategoryItem tree);
    }

    /**
     * Task to load the POI/Tour tree of categories inside background and pass them back afterwards.
     */
    private class LoadTreeTask extends AsynchronousTask<TreeType, Object, CategoryItem> {
        private ITreeLoadedListener mListener;
        private OAApiV2 mApiV2;
        private String mTopTipFilter;

        /**
         * Fetches the API instance here, on the calling thread, before the task runs.
         */
        public LoadTreeTask(Context context, String topTipFilter) {
            mApiV2 = OAApiV2.instance(context);
            mTopTipFilter = topTipFilter;
        }

        public void setListener(ITreeLoadedListener listener) {
            mListener = listener;
        }

        @Override
        protected CategoryItem doInBackground(TreeType... params) {
            // Loads the tree for the first passed type; null means the load failed.
            CategoryItem result = mApiV2.getCategoryTree(CategoryChooserActivity.this, params[0]);

            if (result != null && mTopTipFilter != null) {
                // The value after the key loses its first and last characters, so "prefix=[abc]"
                // filters by "abc".
                if (mToptipPrefixFilter.startsWith("prefix=")) {
                    String filter = mToptipPrefixFilter.replace("prefix=", "");
                    filter = filter.substring(1, filter.length() - 1);
                    result = result.filterByName(filter);

                } else if (mToptipPrefixFilter.startsWith("tagPrefix=")) {
                    String filter = mToptipPrefixFilter.replace("tagPrefix=", "");
                    filter = filter.substring(1, filter.length() - 1);
                    result = result.filterByTag(filter);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(CategoryItem result) {
            // Nothing is shown once the activity is finishing: the user has left it, or the
            // toptip redirect has already closed it.
            if (isFinishing()) {
                return;
            }
            // A failed load shows a dialog that cannot be cancelled; its only button closes the
            // chooser.
            if (result == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CategoryChooserActivity.this);
                String errorTitle = getString(R.string.Verbindungsfehler);
                String errorText = getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
                builder.setTitle(errorTitle)
                        .setMessage(errorText)
                        .setCancelable(false).setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        CategoryChooserActivity.this.finish();
                                    }

                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (mListener != null) {
                mListener.onTreeLoaded(result);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_chooser_activity);
        mFragmentContainer = findViewById(R.id.fragment_container);
        mBackgroundImageView = (ImageView) findViewById(R.id.submenulist_background_image);
        mLayoutSettings = AppProperties.getMenuLayoutSettings().getCategoryScreenLayout();
        ImageLoader.setFullscreenImage(this, mBackgroundImageView,
                mLayoutSettings.getBackgroundImageResId());

        // Background-Image padding depending on its alignment
        if (mLayoutSettings.alignBackgroundImageOnTop()) {
            mBackgroundImageView.setPadding(0,
                    DimensionUtils.getPaddingForCorrectScaling(this) - DimensionUtils.getActionBarHeight(this), 0, 0);
        } else {
            mBackgroundImageView.setPadding(0, 0, 0,
                    DimensionUtils.getPaddingForCorrectScalingWithActionBar(this));
        }

        // Initialization of Navigation Layout Settings
        mNoContentTopPercent = DimensionUtils.getNoContentSpaceRatioWithActionBar(this);
        // The settings' margins and the container fill 100 weight units, and the no-content share
        // is added on top, e.g. 100 + 12 = 112.
        mWeight = 100f + mNoContentTopPercent;

        LinearLayout linearLayoutWeighted = (LinearLayout) findViewById(R.id.submenu_linear_weighted_navigation);
        linearLayoutWeighted.setWeightSum(mWeight);

        mPlaceHolderViewTop = findViewById(R.id.submenu_placeholderTop);
        // Must come after the views and mNoContentTopPercent are set, since the layout method
        // reads all of them.
        setNeededBackgroundColor(getResources().getConfiguration());
 
        if (AppProperties.includeAdMob()) {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.admob_id));
            adView.setAdSize(AdSize.BANNER);
            adViewLayout = (RelativeLayout) findViewById(R.id.submenulistAdViewLayout);
            adViewLayout.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad container is only made visible once an ad has loaded, so a failed
                    // load leaves the layout as inflated.
                    if (adViewLayout != null) {
                        if (adViewLayout.getVisibility() == LinearLayout.GONE) {
                            adViewLayout.setVisibility(LinearLayout.VISIBLE);
                        }
                    }
                }
            });
            // Initiate a generic request to load it with an ad
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            new AdsFullscreenManager(this);
        }

        // URI launch: the first path segment picks tree type and header, e.g. a path starting with
        // "tours" opens the tour tree.
        if (getIntent().getData() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);

            Log.e(getClass(), "Launched by extern uri " + getIntent().getData().toString());
            List<String> params = getIntent().getData().getPathSegments();
            Log.e(getClass(), "Path segments size " + params.size());
            if (params != null && params.size() > 0) {
                String treeTypeString = params.get(0);
                if (treeTypeString.equals("pois")) {
                    mTreeType = TreeType.POI;
                    mHeaderText = getString(R.string.Kategorien);
                } else if (treeTypeString.equals("tours")) {
                    mTreeType = TreeType.TOUR;
                    mHeaderText = getString(R.string.Touren);
                } else if (treeTypeString.equals("huts")) {
                    mTreeType = TreeType.HUT;
                    mHeaderText = getString(R.string.Huetten);
                } else if (treeTypeString.equals("offers")) {
                    mTreeType = TreeType.OFFER;
                    mHeaderText = getString(R.string.Angebote);
                } else if (treeTypeString.equals("skiresorts")) {
                    mTreeType = TreeType.SKIRESORT;
                    mHeaderText = getString(R.string.Skigebiete);
                } else if (treeTypeString.startsWith("toptipps") || treeTypeString.startsWith("toptips")) {
                    mTreeType = TreeType.TOPTIP;
                    mHeaderText = getString(R.string.toptips);
                    String toptipFilter = UriParser.extractToptipFilter(getIntent().getDataString());
                    // mHeaderText is assigned just before, so a redirect built in
                    // handleToptipFilter carries it.
                    handleToptipFilter(toptipFilter);
                }
            }
        } else {
            // Region and source ids are read before handleToptipFilter so a toptip redirect can
            // forward them.
            if (getIntent().hasExtra("source_ids")) {
                mSourceIds = getIntent().getStringArrayExtra("source_ids");
            }
            if (getIntent().hasExtra("regions")) {
                mRegionIds = getIntent().getStringArrayExtra("regions");
            }
            if (getIntent().hasExtra("toptip_filter")) {
                String toptipFilter = getIntent()
                        .getStringExtra("toptip_filter");
                handleToptipFilter(toptipFilter);
            }
            mHeaderText = getIntent().getStringExtra("headerText");
            setActionBarTitle(mHeaderText);
            mRootCategoryId = getIntent().getStringExtra("categoryRootId");
            mAddAllOption = getIntent().getBooleanExtra("addAllOption", false);
            String treeType = getIntent().getStringExtra("treeType");

            // valueOf throws when the extra is missing or names no TreeType, so launches via
            // extras must supply "treeType".
            mTreeType = TreeType.valueOf(treeType);
        }
        // Runs even when handleToptipFilter has already finished the activity; the loader then
        // discards its result because isFinishing is true.
        showRoot();
    }

    /**
     * Called by the list fragment; ids not found under mRoot are ignored.
     */
    public void onSelectCategoryRequest(String categoryId, String categoryName) {
        // search selected category in tree and show options for this category
        CategoryItem selectedItem = mRoot.findById(categoryId);
        if (selectedItem != null) {
            // Items with children open a deeper list, except the "all in" entry, which stands for
            // the whole category and ends the choice.
            if (selectedItem.hasChildren()
                    && !categoryName.startsWith(getString(R.string.Alles_in))) {
                openCategoryList(selectedItem);
            } else {
                // When started for a result, the item's id or its children's ids and the shown
                // name are returned and the chooser closes.
                if (getCallingActivity() != null) {
                    Intent result = new Intent();
                    result.putExtra("categoryIds", selectedItem.getIdOrChildIds());
                    result.putExtra("categoryName", categoryName);
                    setResult(RESULT_OK, result);
                    finish();
                } else if (mRegionIds != null || !AppProperties.includeRegionFilter()) {
                    Intent intent = new Intent(this, DetailListTabActivity.class);
                    intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
                    intent.putExtra("treeType", mTreeType.name());
                    intent.putExtra("categoryIds", selectedItem.getIdOrChildIds());
                    intent.putExtra("headerText", categoryName);
                    if (mRegionIds != null) {
                        intent.putExtra("regions", mRegionIds);
                    }
                    if (mSourceIds != null) {
                        intent.putExtra("source_ids", mSourceIds);
                    }
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, RegionChooserActivity.class);
                    intent.putExtra("treeType", mTreeType.name());
                    intent.putExtra("categoryName", categoryName);
                    intent.putExtra("categoryIds", selectedItem.getIdOrChildIds());
                    intent.putExtra("headerText", getString(R.string.Region_waehlen));
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setNeededBackgroundColor(newConfig);
    }

    /**
     * Resize placeholders appropriately and show or hide the background image depending on the
     * orientation.
     */
    private void setNeededBackgroundColor(Configuration configuration) {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
            mPlaceHolderViewTop.setLayoutParams(params);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 100);
            mFragmentContainer.setLayoutParams(params);
            // Disable background image on landscape
            mBackgroundImageView.setVisibility(View.GONE);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.e(getClass(), " " + mLayoutSettings.getMarginTop() + " "
                    + mLayoutSettings.getMarginBottom());

            boolean alignToTop = mLayoutSettings.alignBackgroundImageOnTop() ||
                    (mLayoutSettings.getMarginTop() == 0.0f);
            float placeWeightTop = alignToTop ? mLayoutSettings.getMarginTop() : (mLayoutSettings
                    .getMarginTop() + mNoContentTopPercent);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, placeWeightTop);
            mPlaceHolderViewTop.setLayoutParams(params);
            float placeWeightdBottom = 100f - mLayoutSettings.getMarginTop()
                    - mLayoutSettings.getMarginBottom();
            if (alignToTop) {
                placeWeightdBottom = placeWeightdBottom + mNoContentTopPercent;
            }
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                    placeWeightdBottom);
            mFragmentContainer.setLayoutParams(params);
            // Re-enable background image
            mBackgroundImageView.setVisibility(View.VISIBLE);
        }
    }

    private void handleToptipFilter(String toptipFilter) {
        if (toptipFilter != null) {
            Log.d(getClass(), toptipFilter);
            if (toptipFilter.startsWith("prefix=") || toptipFilter.startsWith("tagPrefix=")) {
                mToptipPrefixFilter = toptipFilter;
            } else {
                TopTipUri topTipUri = new TopTipUri();
                Intent intent = topTipUri.createIntent(this, mHeaderText, "menu://toptips["
                        + toptipFilter + "]");
                if (mRegionIds != null) {
                    intent.putExtra("regions", mRegionIds);
                }
                if (mSourceIds != null) {
                    intent.putExtra("source_ids", mSourceIds);
                }
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Reuses an already loaded root; otherwise loads the tree and resolves the root, falling back
     * to the whole tree when mRootCategoryId is unset or not found.
     */
    private void showRoot() {
        if (mRoot != null) {
            openCategoryList(mRoot);
        } else {
            LoadTreeTask task = new LoadTreeTask(this, mToptipPrefixFilter);
            task.setListener(new ITreeLoadedListener() {
                @Override
                public void onTreeLoaded(CategoryItem tree) {
                    if (mRootCategoryId != null) {
                        mRoot = tree.findById(mRootCategoryId);
                    }
                    if (mRoot == null) {
                        mRoot = tree;
                    }
                    openCategoryList(mRoot);
                }
            });
            task.runOnThreadPool(mTreeType);
        }
    }

    /**
     * Nodes with children become a list with parallel id and name lists; a leaf opens its detail
     * list directly.
     */
    private void openCategoryList(CategoryItem item) {
        if (item.hasChildren()) {
            Bundle bundle = new Bundle();
            bundle.putString("header", mHeaderText);
            bundle.putStringArrayList("categoryIds", item
                    .getChildrenIds(mAddAllOption));
            bundle.putStringArrayList("categoryNames", item.getChildrenNames(
                    mAddAllOption, getString(R.string.Alles_in)));

            Fragment categoryListFragment = new CategoryListFragment();
            categoryListFragment.setArguments(bundle);
            // isRoot is tested first, so getId is only compared for non-root items; root and
            // subroot lists use setAsFirstFragment, deeper ones setFragment.
            setFragment(categoryListFragment, item.isRoot() || item.getId().equals(mRootCategoryId));
        } else {
            Intent intent = new Intent(this, DetailListTabActivity.class);
            intent.putExtra("categoryIds", item.getId());
            intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
            intent.putExtra("headerText", mHeaderText);
            intent.putExtra("treeType", mTreeType.name());
            if (mRegionIds != null) {
                intent.putExtra("regions", mRegionIds);
            }
            if (mSourceIds != null) {
                intent.putExtra("source_ids", mSourceIds);
            }

            startActivity(intent);

            finish(); // The category chooser is closed once the detail list is started
        }
    }

    /**
     * Selects which base-class method installs the fragment.
     */
    private void setFragment(Fragment fragment, boolean isRoot) {
        if (isRoot) {
            super.setAsFirstFragment(fragment);
        } else {
            super.setFragment(fragment);
        }
    }

}
