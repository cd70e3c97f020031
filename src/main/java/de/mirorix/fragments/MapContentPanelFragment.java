/*
 * Lets the user overlay POI categories on the map from a collapsible list. The category ids come
 * from AppProperties for the season. One background task reads their display names from the POI
 * category tree. Each category's objects are loaded the first time it is checked, from the cache
 * or from the web, by a task of its own. Checked categories are added to the cluster engine of the
 * parent BaseMapFragment, filtered by an optional bounding box set through limitToBounds, and
 * removed again using the exact list that was added. PanelCategory holds each category's check
 * state, loaded objects, shown subset and running task, and the task results are applied on the UI
 * thread in onPostExecute.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.api.OAApiV2;
import de.mirorix.application.AppProperties;
import de.mirorix.clustering.MapClusterEngine;
import de.mirorix.images.ImageLoaderManager;
import de.mirorix.objects.CategoryItem;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.tracking.GPXUtils;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A drawer over the map listing the POI categories of the app's map content (summer or winter).
 * The objects of a checked category are shown on the map through the map's cluster engine.
 */
public class MapContentPanelFragment extends Fragment {

    /**
     * Written by initMapContentPanel and read in onCreate.
     */
    private static final String ARG_WINTER = "winter";

    /**
     * Filled only in onCreate, so positions stay valid indexes for the adapter and the click
     * handler.
     */
    private final List<PanelCategory> mCategories = new ArrayList<PanelCategory>();
    private boolean mWinter;
    /**
     * The bounds objects must lie in (west, south, east, north), or null for all.
     */
    private double[] mLimit;

    private View mContent;
    private CategoryAdapter mAdapter;
    /**
     * Kept so onDestroy can cancel it.
     */
    private LoadCategoriesTask mLoadCategoriesTask;

    /**
     * Adds the panel to the map fragment when the app has map content for the season.
     */
    public static void initMapContentPanel(BaseMapFragment mapFragment, boolean winter) {
        // Without the panel feature, or without ids for the season, no panel fragment is created.
        if (!AppProperties.hasMapContentPanel()) {
            return;
        }
        String[] ids = AppProperties.getMapContentPanelIds(winter);
        if (ids == null || ids.length == 0) {
            return;
        }
        MapContentPanelFragment panel = new MapContentPanelFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_WINTER, winter);
        panel.setArguments(args);
        // Added through the map fragment's child fragment manager, so getParentFragment in the
        // panel returns the map fragment, which getClusterEngine depends on.
        mapFragment.getChildFragmentManager().beginTransaction()
                .replace(R.id.map_content_panel_fragment_container, panel).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWinter = getArguments() != null && getArguments().getBoolean(ARG_WINTER, false);
        String[] ids = AppProperties.getMapContentPanelIds(mWinter);
        if (ids != null) {
            for (String id : ids) {
                // Ids are trimmed, e.g. " 42 " becomes "42", and blank entries are dropped.
                if (id.trim().length() > 0) {
                    mCategories.add(new PanelCategory(id.trim()));
                }
            }
        }
        // Started in onCreate, before any view exists; if the adapter is not created yet, the
        // adapter reads the names once it is.
        mLoadCategoriesTask = new LoadCategoriesTask(getActivity().getApplicationContext());
        mLoadCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.map_content_panel_fragment, container, false);
        mContent = rootView.findViewById(R.id.map_content_panel_content);
        View handle = rootView.findViewById(R.id.map_content_panel_handle);
        // The same view id is both the drawer content and the list, so hiding and showing mContent
        // hides and shows the list.
        ListView list = (ListView) rootView.findViewById(R.id.map_content_panel_content);
        mAdapter = new CategoryAdapter(inflater);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mCategories directly, just as the adapter does.
                toggle(mCategories.get(position));
            }
        });
        // The handle is optional in the layout; without it the drawer opens only through show().
        if (handle != null) {
            handle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOpen()) {
                        hide();
                    } else {
                        show();
                    }
                }
            });
        }
        // The drawer starts closed.
        mContent.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cluster engine is made anew when the map fragment is attached again.
        for (PanelCategory category : mCategories) {
            // showObjects filters again against the current limit before adding a checked, loaded
            // category to the new engine.
            if (category.checked && category.objects != null) {
                showObjects(category);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the names task and every object task still running, so none of their
        // onPostExecute calls runs after this.
        if (mLoadCategoriesTask != null) {
            mLoadCategoriesTask.cancel(true);
        }
        for (PanelCategory category : mCategories) {
            if (category.task != null) {
                category.task.cancel(true);
            }
        }
        super.onDestroy();
    }

    /**
     * Returns the season flag from the arguments, not whether any objects were loaded.
     */
    public boolean hasWinterContent() {
        return mWinter;
    }

    /**
     * Unchecks all categories and takes their objects off the map.
     */
    public void clearSelection() {
        // Only checked categories touch the engine; loaded objects stay in their PanelCategory, so
        // checking a category again shows it without a new download.
        for (PanelCategory category : mCategories) {
            if (category.checked) {
                category.checked = false;
                hideObjects(category);
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean isOpen() {
        return mContent != null && mContent.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (mContent != null) {
            mContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the drawer.
     */
    public void hide() {
        if (mContent != null) {
            mContent.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only objects inside the bounds of a geometry (blank-separated "lng,lat" points).
     */
    public void limitToBounds(String geometry) {
        // The bounds come back as west, south, east, north, the order read below.
        double[] bounds = GPXUtils.getGeometryBounds(geometry);
        if (bounds == null) {
            return;
        }
        double west = bounds[0];
        double south = bounds[1];
        double east = bounds[2];
        double north = bounds[3];
        // a tenth of the size as margin around the geometry
        double marginX = Math.max((east - west) * 0.1, 0.01);
        double marginY = Math.max((north - south) * 0.1, 0.01);
        mLimit = new double[] { west - marginX, south - marginY, east + marginX, north + marginY };
        // Only checked, loaded categories are filtered again; hiding first takes the old subset
        // off the map before the new one is added.
        for (PanelCategory category : mCategories) {
            if (category.checked && category.objects != null) {
                hideObjects(category);
                showObjects(category);
            }
        }
    }

    private void toggle(PanelCategory category) {
        // The check state flips at once, before any load, and the row redraw at the end shows it.
        category.checked = !category.checked;
        if (category.checked) {
            // With objects already loaded they are shown now; with no load running a task is
            // started, and it shows the objects when done if the category is still checked; with a
            // load already running nothing more is needed.
            if (category.objects != null) {
                showObjects(category);
            } else if (category.task == null) {
                category.task = new LoadObjectsTask(getActivity().getApplicationContext(), category);
                category.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Unchecking during a load leaves the task running; its objects are stored but not
            // shown.
            hideObjects(category);
        }
        mAdapter.notifyDataSetChanged();
    }

    private MapClusterEngine getClusterEngine() {
        // Returns null when the panel is not a child of a BaseMapFragment; showing and hiding then
        // leave the map unchanged.
        Fragment parent = getParentFragment();
        if (parent instanceof BaseMapFragment) {
            return ((BaseMapFragment) parent).getClusterEngine();
        }
        return null;
    }

    private void showObjects(PanelCategory category) {
        MapClusterEngine engine = getClusterEngine();
        if (engine == null || category.objects == null) {
            return;
        }
        // A new list, so the engine gets only the objects inside the limit, and hideObjects can
        // remove exactly these.
        List<TourOrPoi> shown = new ArrayList<TourOrPoi>();
        for (TourOrPoi object : category.objects) {
            if (isInLimit(object)) {
                shown.add(object);
            }
        }
        // Remembered so hideObjects removes exactly what was added, even if mLimit changes in
        // between.
        category.shown = shown;
        engine.addClusterables(shown);
    }

    private void hideObjects(PanelCategory category) {
        MapClusterEngine engine = getClusterEngine();
        if (engine != null && category.shown != null) {
            engine.removeClusterables(category.shown);
        }
        // Cleared even without an engine, so a second hide has nothing left to remove.
        category.shown = null;
    }

    private boolean isInLimit(TourOrPoi object) {
        if (mLimit == null) {
            return true;
        }
        double lng = object.getLongitude();
        double lat = object.getLatitude();
        // The bounds are inclusive, with longitude tested against west and east and latitude
        // against south and north. With the limit {10, 47, 11, 48}, lng 10.5 / lat 47.5 passes and
        // lng 11.2 fails.
        return lng >= mLimit[0] && lat >= mLimit[1] && lng <= mLimit[2] && lat <= mLimit[3];
    }

    /**
     * One category of the panel, its check state and, once loaded, its objects.
     */
    private static class PanelCategory {
        final String id;
        /**
         * Null until the names task finishes or when the tree has no name for the id; the row then
         * shows the id.
         */
        String name;
        /**
         * Taken from the first loaded object and used as the icon for the whole category.
         */
        String iconName;
        boolean checked;
        List<TourOrPoi> objects;
        /**
         * The subset currently handed to the cluster engine, or null when nothing is on the map.
         */
        List<TourOrPoi> shown;
        /**
         * Not null only while a load is running; toggle checks it so the same category is not
         * loaded twice.
         */
        LoadObjectsTask task;

        PanelCategory(String id) {
            this.id = id;
        }
    }

    /**
     * Reads the names of the categories from the POI category tree.
     */
    private class LoadCategoriesTask extends AsyncTask<Void, Void, Map<String, String>> {
        private final Context mContext;

        LoadCategoriesTask(Context context) {
            mContext = context;
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            Map<String, String> names = new HashMap<String, String>();
            try {
                // Runs on a background thread and reads only the final ids of mCategories.
                CategoryItem tree = OAApiV2.instance(mContext).getCategoryTree(mContext, TreeType.POI);
                if (tree != null) {
                    for (PanelCategory category : mCategories) {
                        CategoryItem item = tree.findById(category.id);
                        if (item != null && item.getName() != null) {
                            names.put(category.id, item.getName());
                        }
                    }
                }
            } catch (RuntimeException e) {
                Log.e(getClass(), "category names could not be read: " + e.getMessage());
            }
            return names;
        }

        @Override
        protected void onPostExecute(Map<String, String> names) {
            for (PanelCategory category : mCategories) {
                // Any id missing from the map gets a null name, so the adapter falls back to the
                // id.
                category.name = names.get(category.id);
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the objects of one category: from the cache, else from the web (and caches them).
     */
    private class LoadObjectsTask extends AsyncTask<Void, Void, List<TourOrPoi>> {
        private final Context mContext;
        private final PanelCategory mCategory;

        LoadObjectsTask(Context context, PanelCategory category) {
            mContext = context;
            mCategory = category;
        }

        @Override
        protected List<TourOrPoi> doInBackground(Void... params) {
            OAApiV1 api = OAApiV1.instance(mContext);
            try {
                // An exception from the cache read counts as not cached and falls through to the
                // web load; a returned result is used as it is.
                return api.getOids(mCategory.id, null, null, null);
            } catch (Exception e) {
                Log.d(getClass(), "category " + mCategory.id + " not cached -> load from web");
            }
            ArrayList<TourOrPoi> objects = new ArrayList<TourOrPoi>();
            // A category can need several requests; they are fetched one after another, with a
            // cancellation check before each.
            String[] requests = api.createObjectsRequestString(mCategory.id, TreeType.POI, null, null);
            if (requests != null) {
                for (String request : requests) {
                    if (isCancelled()) {
                        break;
                    }
                    if (request == null || request.length() == 0) {
                        continue;
                    }
                    Set<? extends TourOrPoi> loaded = api.receiveListTourOrPoisFromWeb(request);
                    if (loaded != null) {
                        objects.addAll(loaded);
                    }
                }
            }
            // Only a non-empty, uncancelled result is cached, so an empty or aborted load is tried
            // from the web again next time.
            if (!objects.isEmpty() && !isCancelled()) {
                api.cacheGsonsToInternalStorage(mCategory.id, objects);
            }
            return objects;
        }

        @Override
        protected void onPostExecute(List<TourOrPoi> objects) {
            // From here on objects is not null, so toggle shows the category from memory instead
            // of starting a task.
            mCategory.task = null;
            mCategory.objects = objects != null ? objects : new ArrayList<TourOrPoi>();
            if (!mCategory.objects.isEmpty() && mCategory.iconName == null) {
                mCategory.iconName = mCategory.objects.get(0).getIconName();
            }
            // The category may have been unchecked, or the fragment removed, while the task ran.
            if (mCategory.checked && isAdded()) {
                showObjects(mCategory);
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rows of layout map_content_panel_list_item.
     */
    private class CategoryAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final ImageLoader mImageLoader;

        CategoryAdapter(LayoutInflater inflater) {
            mInflater = inflater;
            mImageLoader = ImageLoaderManager.getImageLoaderInstance(inflater.getContext());
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; every field is set again below, so no state carries over
            // from another category.
            View view = convertView != null ? convertView
                    : mInflater.inflate(R.layout.map_content_panel_list_item, parent, false);
            PanelCategory category = mCategories.get(position);
            TextView title = (TextView) view.findViewById(R.id.map_content_panel_list_item_title);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.map_content_panel_list_item_checkbox);
            ImageView icon = (ImageView) view.findViewById(R.id.map_content_panel_list_item_icon);
            title.setText(category.name != null ? category.name : category.id);
            // The check box takes no clicks or focus, so a tap reaches the row, whose item click
            // listener toggles the category.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            checkBox.setChecked(category.checked);
            if (icon != null) {
                if (category.iconName != null) {
                    // The icon URL is CATEGORY_ICON_URL formatted with the icon name; without an
                    // icon name the recycled row's old image is cleared.
                    mImageLoader.displayImage(String.format(ImageLoaderManager.CATEGORY_ICON_URL, category.iconName), icon);
                } else {
                    icon.setImageDrawable(null);
                }
            }
            return view;
        }
    }
}
