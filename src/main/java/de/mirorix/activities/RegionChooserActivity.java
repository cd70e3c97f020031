package de.mirorix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.IRegionChooserFragment;
import de.mirorix.fragments.RegionListFragment;
import de.mirorix.fragments.RegionSearchFragment;
import de.mirorix.fragments.RegionSpinnerFragment;
import de.mirorix.fragments.TabListener;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.location.LocationLoader;
import de.mirorix.objects.Region;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.DetailListPreselectedTab;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Activity shows a selectable region tree.
 * 
 * If started for a result, the selection is sent back via setResult.
 * Otherwise a detail list of the selected region is opened.
 * 
 * Expected intent extras: treeType - The tree type of category, categoryIds -
 * The comma separated ids of categories, categoryName - The name of the
 * category, headerText - The text that should be shown in action bar,
 * source_ids - Optional source ids, selectedRegionId - Optional preselected
 * region.
 * 
 * The selection intent contains a "regionId". If it is "useAllRegions", the
 * user chose all available regions.
 */
public class RegionChooserActivity extends FragmentActivity implements ActionBarManager.GlobalTabListener {

	private static final String REGION_TAB_TAG = "tag_regions";
	private static final String GEO_TAB_TAG = "tag_geo";
	private static final String SEARCH_TAB_TAG = "tag_search";
	public static final String HEADER_TEXT_KEY = "headerText";
	public static final String TREE_TYPE_KEY = "treeType";
	public static final String SOURCE_IDS_KEY = "source_ids";
	public static final String CATEGORY_NAME_KEY = "categoryName";
	public static final String CATEGORY_IDS_KEY = "categoryIds";
	public static final String SELECTED_REGION_ID_KEY = "selectedRegionId";

	private ActionBarManager mActionBarManager;

	private boolean mFlagHideEmptyRegions = false;

	private String mHeaderText;
	/** Flat list of all regions */
	private List<Region> mAllRegions;
	/** Tree list of regions */
	private List<Region> mRegionTree;
	private TreeType mTreeType;
	private String mCategoryName;
	private String mCategoryIdsString;
	private String[] mCategoryIds;
	private String[] mSourceIds;
	private String mSelectedRegionId;

	private OAApiV1 mApi;

	@Override
	public void onCreate(final Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.region_chooser_activity);
		
		mApi = OAApiV1.instance(this);
		mAllRegions = new ArrayList<Region>();

		String treeType = getIntent().getStringExtra(TREE_TYPE_KEY);
		// valueOf throws IllegalArgumentException for a name that matches no TreeType constant. A
		// missing extra leaves the type null, and setSelection reads its name when the activity
		// was not started for a result.
		mTreeType = (treeType != null ? TreeType.valueOf(treeType) : null);
		mCategoryName = getIntent().getStringExtra(CATEGORY_NAME_KEY);
		mCategoryIdsString = getIntent().getStringExtra(CATEGORY_IDS_KEY);
		// Each comma separated id is queried on its own in CheckContentTask, so "12,34" gives two
		// lookups whose counts are added up.
		mCategoryIds = (mCategoryIdsString != null ? mCategoryIdsString
				.split(",") : null);
		mHeaderText = getIntent().getStringExtra(HEADER_TEXT_KEY);
		
		if(getIntent().hasExtra(SOURCE_IDS_KEY)){
			mSourceIds = getIntent().getStringArrayExtra(SOURCE_IDS_KEY);	
		}
		
		if(getIntent().hasExtra(SELECTED_REGION_ID_KEY)){
			mSelectedRegionId = getIntent().getStringExtra(SELECTED_REGION_ID_KEY);
		}
		
		mActionBarManager = new ActionBarManager(this);
		// Must run after mSelectedRegionId is read, because the tab arguments are built from it.
		createAndAddTabs();

		if (mHeaderText != null) {
			getActionBar().setTitle(mHeaderText);
		}
		// A fresh instance has no tree yet, so every creation, including a recreation, loads the
		// tree again.
		if (mRegionTree == null) {
			new LoadRegionTreeTask(this).runOnThreadPool();
		}
	}

	/**
	 * Initialize all available tabs and add them to the action bar
	 * manager which will handle them.
	 */
	private void createAndAddTabs() {
		Bundle args = new Bundle();

		// Add selection state to arguments
		if (mSelectedRegionId != null) {
			// Only the geographic tab receives the preselection; the list and search tabs are
			// created without arguments.
			args.putString(SELECTED_REGION_ID_KEY, mSelectedRegionId);
		}
		// Forming of action bar tabs
		mActionBarManager.addABNavigationItem(getActionBar().newTab().setText(
				getString(R.string.Regionen)), new TabListener<>(this,
				REGION_TAB_TAG, RegionListFragment.class));
		mActionBarManager.addABNavigationItem(getActionBar().newTab().setText(
				getString(R.string.Geografisch)), new TabListener<>(this,
				GEO_TAB_TAG, RegionSpinnerFragment.class, args));
		mActionBarManager.addABNavigationItem(getActionBar().newTab().setText(
				getString(R.string.Suche)), new TabListener<>(this,
				SEARCH_TAB_TAG, RegionSearchFragment.class));
		// Runs after all three tabs are added, so the manager sees the complete set.
		mActionBarManager.init(getActionBar());
		// Call to respond to tab stuff in this activity
		mActionBarManager.setGlobalTabListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.regionchooseractivity_menu, menu);
		MenuItem contentFilterItem = menu
				.findItem(R.id.regionchooseractivity_check_content);
		// The hide-empty filter only makes sense with categories, since counts are computed per
		// category. The checked state is taken from the field, so a rebuilt menu keeps the user's
		// choice.
		contentFilterItem.setVisible(isCategorySelected()).setChecked(
				mFlagHideEmptyRegions);
		//show submenu if at least one item is visible
		MenuItem submenu = menu.findItem(R.id.regionchooseractivity_submenu_mehr);
		submenu.setVisible(submenu.getSubMenu().hasVisibleItems());
		return true;
	}

	/**
	 * Sets the region/group selection from the region chooser and thus
	 * terminates it. Either send back a result of forward to a list to show the
	 * detail lists.
	 * 
	 * @param data
	 *            The resulting intent from the child activity.
	 */
	public void setSelection(Intent data) {
		// Started for a result: the child's intent is passed back unchanged and the chooser
		// closes.
		if (getCallingActivity() != null) {
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			/* figure out if a region or all regions have been selected */
			if (data.hasExtra("regionId")) {
				final Intent intent = new Intent(this,
						DetailListTabActivity.class);
				// The detail list gets the category name as its header, not the header text of
				// this activity.
				intent.putExtra("ACTIVITY_MODE", DetailListTabActivity.MODE_CATEGORY);
				intent.putExtra(CATEGORY_IDS_KEY, mCategoryIdsString);
				intent.putExtra(TREE_TYPE_KEY, mTreeType.name());
				intent.putExtra(HEADER_TEXT_KEY, mCategoryName);

				String regionId = data.getStringExtra("regionId");
				// The user location is loaded asynchronously. The detail list opens from the
				// listener, sorted by distance, only once a location arrives. The intent is final
				// so the listener can fill it in.
				if (regionId != null && regionId.equals("useUserLocationAsRegion")) {
					// use user location as region => get user location

					/*
					 * implement listener for asynchronous location loading and
					 * start the detail list.
					 */
					final LocationLoader loader = new LocationLoader(this);
					loader.setListener(new LocationLoader.ILocationLoaderListener() {
						@Override
						public void onLocationLoaded(Location currentLocation) {
							// Start activity and set tab to distance
							intent.putExtra("startTabKey",
									DetailListPreselectedTab.DISTANCE.name());

							intent.putExtra("useUserLocationAsRegion",
									currentLocation);

							startActivity(intent);
						}
					});
					loader.loadUserLocation();
				} else {
					// Start activity and set tab to ranking
					intent.putExtra("startTabKey",
							DetailListPreselectedTab.RANKING.name());
					/*
					 * regionId might be "useAllRegions" in the case all items
					 * should be shown
					 */
					if (regionId != null && !regionId.equals("useAllRegions")) {
						intent.putExtra("regions", new String[] { regionId });
					}

					startActivity(intent);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean action;
		/* Home button action bar */
		mActionBarManager.handleHomeAsUp(item);
		if (item.getItemId() == R.id.regionchooseractivity_check_content) {
			// Android does not toggle checkable menu items by itself, so the state is flipped here
			// and mirrored into the flag.
			item.setChecked(!item.isChecked());
			mFlagHideEmptyRegions = item.isChecked();
			IRegionChooserFragment fragment = (IRegionChooserFragment) getSupportFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				// The already loaded lists are pushed again with the new flag; nothing is
				// reloaded.
				fragment.onElementsLoaded(mAllRegions, mRegionTree,
						mFlagHideEmptyRegions);
			}
			action = true;
		} else {
			action = super.onOptionsItemSelected(item);
		}
		return action;
	}

	public List<Region> getAllRegions() {
		return mAllRegions;
	}

	public List<Region> getRegionTree() {
		return mRegionTree;
	}

	public boolean shouldHideEmptyRegions() {
		return mFlagHideEmptyRegions;
	}

	public boolean isCategorySelected() {
		return mCategoryIds != null && mCategoryIds.length > 0;
	}

	/**
	 * Sums the item counts per region id over all selected categories and stores them on the tree.
	 * For example, {r1:3} and {r1:2, r2:1} give r1:5 and r2:1.
	 */
	private class CheckContentTask extends
			AsynchronousTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (mCategoryIds == null) {
				Log.e(getClass(), "Aborted blankout task cause categoryId is missing");
				return null;
			}
			/* figure out which regions are blanked out */
			Map<String, Integer> regionIds = new TreeMap<String, Integer>();

			for (int i = 0; i < mCategoryIds.length; i++) {
				// A category whose lookup returns null adds nothing; the others are still summed.
				Map<String, Integer> categoryRegionIds = mApi.getRegionIdsOfCategory(mCategoryIds[i], mSourceIds);
				if(categoryRegionIds != null){
					for (Map.Entry<String, Integer> entry : categoryRegionIds.entrySet()) {
						int count = 0;
						if(regionIds.containsKey(entry.getKey())){
							count = regionIds.get(entry.getKey());
						}
						regionIds.put(entry.getKey(), (entry.getValue() + count));
					}
				}
			}
			
			// Only three levels are walked: the top entries, their regions and those regions'
			// subregions. Deeper entries keep their previous state. When no ids came back, no
			// region is marked as checked.
			if (regionIds.size() > 0 && mRegionTree != null) {
				Log.e(getClass(), "got regions ids of category");
				for (int i = 0; i < mRegionTree.size(); i++) {
					Region country = mRegionTree.get(i);
					applyContentCount(country, regionIds);
					ArrayList<Region> regions1 = country
							.getRegion();
					for (int j = 0; j < regions1.size(); j++) {
						Region region1 = regions1.get(j);
						applyContentCount(region1, regionIds);
						ArrayList<Region> regions2 = region1
								.getRegion();
						for (int k = 0; k < regions2.size(); k++) {
							Region region2 = regions2.get(k);
							applyContentCount(region2, regionIds);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.e(getClass(), "blank out task finished");

			/* notify fragment to update whole tree */
			IRegionChooserFragment fragment = (IRegionChooserFragment) getSupportFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				// The regions were updated in place, so the fragment only needs to redraw.
				fragment.onRegionContentChecked();
			}
		}

		/**
		 * Convenience method to set the content count information of a given
		 * region.
		 */
		private void applyContentCount(Region reg,
				Map<String, Integer> regionIds) {
			String id = reg.getId();
			// A region absent from the map gets a count of 0 and is still marked as checked.
			reg.setContentCount(regionIds.containsKey(id) ? regionIds.get(id)
					: 0);
			reg.setCheckedContent(true);
		}
	}

	/**
	 * This task fetches the region tree from the web api. On completion the
	 * fragment is notified and the content counts are checked.
	 */
	private class LoadRegionTreeTask extends LoadWithProgressTask<Void, Void, Void> {

		public LoadRegionTreeTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onDialogCancelled() {
			// Cancelling the progress dialog closes the whole chooser, since it is useless without
			// a tree.
			getActivity().finish();

		}

		@Override
		protected Void doInBackground(Void... params) {
			/* load region tree */
			mRegionTree = mApi.getRegionTree();

			/* clean up regions and fill the flat list */
			mApi.cleanUpRegionTree(mRegionTree, mAllRegions);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment gets the lists before the content check starts. The check walks
			// mRegionTree, so it must run after the load.
			super.onPostExecute(result);
			Log.e(getClass(), "Loaded " + mAllRegions.size());

			/* notify fragment to load list */
			IRegionChooserFragment fragment = (IRegionChooserFragment) getSupportFragmentManager()
					.findFragmentById(R.id.realtabcontent);
			if (fragment != null) {
				Log.e(getClass(), "Regions added to fragment");
				fragment.onElementsLoaded(mAllRegions, mRegionTree,
						mFlagHideEmptyRegions);
			}
			new CheckContentTask().runOnThreadPool();
		}
	}

	@Override
	public void onTabSelected(String tag) {
		// Hide the keyboard when another tab is selected
		View currentFocus = this.getCurrentFocus();
		if(currentFocus != null) {
			InputMethodManager inputManager = (InputMethodManager) this
			        .getSystemService(Context.INPUT_METHOD_SERVICE);

			// HIDE_NOT_ALWAYS keeps a keyboard that the user opened explicitly.
			inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
			        InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
