/*
 * Shows a tabbed list of tours, points of interest or other objects. The list comes from either a
 * data URI, whose host picks the list kind, or from intent extras that choose one of four modes.
 * onCreate turns that input into a LoadBundle, optionally loads a banner ad, hands the bundle to
 * the inherited element loader, builds one action-bar tab per configured sort key and then starts
 * loading. List fragments registered on the shared object container read the loaded elements.
 * ElementLoaderCallbacks shows a delayed progress dialog while loading and calls refresh when
 * loading is done. Menu actions add web search over the loaded objects, a time filter for
 * conditions, creation of own content or conditions, and offline saving of chosen objects.
 */
package de.mirorix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.ElementLoaderTask;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.FavoritesManager;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.community.ConditionActivity;
import de.mirorix.fragments.ARFragment;
import de.mirorix.fragments.ActionBarManager;
import de.mirorix.fragments.BaseMapFragment;
import de.mirorix.fragments.DetailListFragment;
import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.fragments.MapFragmentContainer;
import de.mirorix.fragments.TabListener;
import de.mirorix.framework.LoadWithProgressTask;
import de.mirorix.framework.ProgressTimer;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.saveoffline.IOfflineSaver;
import de.mirorix.saveoffline.ISaveOfflineListener;
import de.mirorix.saveoffline.OfflineSaving;
import de.mirorix.saveoffline.SaveContentsTask;
import de.mirorix.tracking.TrackingTabActivity;
import de.mirorix.utils.DetailListTabSelector;
import de.mirorix.utils.Log;
import de.mirorix.views.ConditionFilterView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Implements the map container holder, the global tab listener, the click listener for favorite
 * removal buttons and the offline saver, so its own fragments and dialogs can call back into it.
 */
public class DetailListTabActivity extends DetailListActivity implements BaseMapFragment.MapFragmentContainerHolder, ActionBarManager.GlobalTabListener, View.OnClickListener, IOfflineSaver {

	/**
	 * Title shown in the action bar; it is restored when search results are closed or a search
	 * finds nothing, and stays null in the URI path when the host matches no branch.
	 */
	private String headerText;

	/**
	 * Last action mode started through startActionMode; onTabSelected finishes it so a selection
	 * mode does not carry over to another tab.
	 */
	private ActionMode mActionMode;

	/**
	 * Activity modes, passed as the ACTIVITY_MODE extra or chosen from the URI host; the mode
	 * decides the load mode, the allowed element operations and which menu items are visible.
	 */
	public static final int MODE_CATEGORY = 10;
	public static final int MODE_FAVORITES = 12;
	public static final int MODE_TRACKS = 13;
	public static final int MODE_EXTERN_OBJECT_LIST = 14;

	public static final String KEY_BASKET_ID = "basket_id";

	/**
	 * Keeps the field default 0 when a URI host matches neither branch in onCreate, a value that
	 * equals none of the mode constants.
	 */
	private int mActivityMode;
	private String mBasketId;
	/**
	 * Permission flags copied into every list fragment's arguments in createAndAddTabs; only the
	 * favorites and tracks modes set any of them to true.
	 */
	private boolean mAllowCopyElements;
	private boolean mAllowMoveElements;
	private boolean mAllowRemoveElements;
	private boolean mAllowDeleteElements;

	/**
	 * Refresh is allowed only for category lists, and mLoadingCompleted becomes true in the first
	 * refresh and is never reset; onTabSelected combines both to offer the refresh option.
	 */
	private boolean mAllowRefreshElements;
	private boolean mLoadingCompleted;

	/**
	 * True only for the favorites basket whose id is the own-content basket; it switches the
	 * fragment sections and enables the add menu item for own tours.
	 */
	private boolean mMyContentMode;

	private OAApiV1 mApi;

	/**
	 * Set by saveObjectsOffline and read by startOfflineSaving, which does nothing while it is
	 * null.
	 */
	private List<TourOrPoi> mObjectsToSave;
	/**
	 * Kept so onDestroy can cancel a save that is still running.
	 */
	private SaveContentsTask mSaveContentsTask;

	/**
	 * Created only when ads are enabled; both stay null otherwise, which onDestroy checks before
	 * cleaning up.
	 */
	private LinearLayout adViewLayout;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detaillist_tabactivity);

		// The API instance is later used by SearchTask for its web searches.
		mApi = OAApiV1.instance(this);

		// Collects everything the element loader needs; it is filled from either the URI or the
		// extras below.
		LoadBundle loadBundle = new LoadBundle();

		// A data URI takes precedence over extras: its host selects the list kind and its path
		// segments carry the parameters.
		if (this.getIntent().getData() != null) {

			this.getActionBar().setDisplayHomeAsUpEnabled(true);
			Uri data = this.getIntent().getData();
			String host = data.getHost();
			if (host != null) {
				try {
					List<String> params = data.getPathSegments();
					// For example, host category with path /tour/12,34 gives tree type TOUR and
					// the category id string 12,34; the segment is upper-cased with a German
					// locale so it matches the enum constant name.
					if (host.equals("category") && params != null && params.size() >= 2) {
						mActivityMode = MODE_CATEGORY;
						loadBundle.setMode(LoadBundle.Mode.CATEGORY);
						loadBundle.setTreeType(TreeType.valueOf(params.get(0).toUpperCase(Locale.GERMAN)));
						loadBundle.setCategoryIds(params.get(1));
						headerText = getString(R.string.app_name);
						mAllowRefreshElements = true;
					} else if ((host.equals("tours") || host.equals("pois") || host.equals("skiresorts") || host.equals("oois")) && params.size() >= 1) {
						// Object list hosts take their ids from the first path segment; a sort
						// query parameter is copied into the startTabKey extra, so
						// createAndAddTabs selects that tab.
						mActivityMode = MODE_EXTERN_OBJECT_LIST;
						loadBundle.setMode(LoadBundle.Mode.OBJECT_ID_LIST);
						if (host.equals("tours")) {
							headerText = getString(R.string.Touren);
						} else if (host.equals("pois")) {
							headerText = getString(R.string.POIs);
						} else if (host.equals("skiresorts")) {
							headerText = getString(R.string.Skigebiete);
						} else if (host.equals("oois")) {
							headerText = getString(R.string.app_name);
						}
						// Spaces are stripped from the id list, so 1, 2 becomes 1,2.
						loadBundle.setExternObjectList(params.get(0).replace(" ", ""));
						String startTabKey = data.getQueryParameter("sort");
						if (startTabKey != null) {
							this.getIntent().putExtra("startTabKey", startTabKey);
						}
					}
				} catch (Exception e) {
					// A malformed URI, such as an unknown tree type that makes valueOf throw, is
					// only logged, and the activity goes on with a partly filled bundle.
					e.printStackTrace();
				}
			}
		} else {
			// Without a URI all parameters come from extras, and the mode falls back to
			// MODE_CATEGORY when none is given.
			headerText = this.getIntent().getStringExtra("headerText");
			mBasketId = this.getIntent().getStringExtra(KEY_BASKET_ID);
			mActivityMode = this.getIntent().getIntExtra("ACTIVITY_MODE", MODE_CATEGORY);
			if (mActivityMode == MODE_CATEGORY) {
				loadBundle.setMode(LoadBundle.Mode.CATEGORY);
				mAllowRefreshElements = true;
			}
			if (mActivityMode == MODE_FAVORITES) {
				loadBundle.setMode(LoadBundle.Mode.FAVORITES);
				// In favorites, copying is always allowed; the recent and own-content baskets
				// allow neither move nor remove, and only own content allows delete.
				mMyContentMode = BasketType.MYCONTENT.getId().equals(mBasketId);
				mAllowMoveElements = !BasketType.RECENT.getId().equals(mBasketId) && !BasketType.MYCONTENT.getId().equals(mBasketId);
				mAllowCopyElements = true;
				mAllowRemoveElements = !BasketType.MYCONTENT.getId().equals(mBasketId) && !BasketType.RECENT.getId().equals(mBasketId);
				mAllowDeleteElements = mMyContentMode;
			}
			if (mActivityMode == MODE_TRACKS) {
				// Track lists always use the own-tracks basket id, replacing any basket id passed
				// as an extra.
				loadBundle.setMode(LoadBundle.Mode.TRACKS);
				mAllowDeleteElements = true;
				mBasketId = BasketType.MYTRACKS.getId();
			}
			if (mActivityMode == MODE_EXTERN_OBJECT_LIST) {
				loadBundle.setMode(LoadBundle.Mode.OBJECT_ID_LIST);
			}
			String treeTypeName = this.getIntent().getStringExtra("treeType");
			if (treeTypeName != null) {
				// The extra must match an enum constant name exactly, since valueOf is
				// case-sensitive.
				loadBundle.setTreeType(TreeType.valueOf(treeTypeName));
			}
			loadBundle.setCategoryIds(this.getIntent().getStringExtra("categoryIds"));
			loadBundle.setCategoryName(this.getIntent().getStringExtra("categoryName"));
			loadBundle.setBasketId(mBasketId);
			loadBundle.setRegions(this.getIntent().getStringArrayExtra("regions"));
			loadBundle.setObjectIds(this.getIntent().getStringArrayExtra("objectIds"));
			loadBundle.setExternObjectList(this.getIntent().getStringExtra("externObjectIds"));
			loadBundle.setSourceIds(this.getIntent().getStringArrayExtra("source_ids"));
		}
		// Condition lists default to a two-week window; a value stored under conditionFilterValue
		// in the saved state replaces it, so a recreated activity keeps the chosen filter.
		loadBundle.setConditionFilterValue(ConditionFilterView.TimeFilterValue.TWO_WEEKS);
		if (savedInstanceState != null) {
			String filter = savedInstanceState.getString("conditionFilterValue");
			if (filter != null) {
				loadBundle.setConditionFilterValue(ConditionFilterView.TimeFilterValue.valueOf(filter));
			}
		}
		// The banner is added to its layout only after an ad has loaded, so an empty slot never
		// takes space.
		if (AppProperties.includeAdMob()) {
			adViewLayout = (LinearLayout) findViewById(R.id.detailListAdViewLayout);
			adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.admob_id));
			adView.setAdSize(AdSize.BANNER);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// The child-count check stops later ad loads from adding the same view a
					// second time.
					if (adViewLayout != null && adViewLayout.getChildCount() == 0) {
						adViewLayout.addView(adView);
						adView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								// Runs once after the banner is laid out: the tab content is
								// padded by the banner height so the banner does not cover it, and
								// returning false skips this frame so it is drawn again with the
								// new padding.
								adView.getViewTreeObserver().removeOnPreDrawListener(this);
								findViewById(R.id.realtabcontent).setPadding(0,adView.getHeight(),0,0);
								return false;
							}
						});
					}
				}
			});
			// load admob:
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		// These two extras are read after both branches, so a list started from a URI picks them
		// up too when they are present.
		loadBundle.setUserLocation(this.getIntent().getParcelableExtra("useUserLocationAsRegion"));
		loadBundle.setSearchString(this.getIntent().getStringExtra("searchString"));
		// Tabs are built before loading starts, so their fragments are already registered on the
		// object container when results arrive.
		initElementLoader(loadBundle, new ElementLoaderCallbacks());

		createAndAddTabs();
		// A null header becomes an empty title, which lets onTaskUpdated later fill in the
		// loader's proposed header.
		setActionBarTitle((headerText != null ? headerText : ""));
		loadElements();

	}

	/**
	 * The tab set depends on the list kind, checked in this order: tour tree, snow report extra,
	 * condition tree, offer tree, and otherwise the POI set. Each key in the resource array is
	 * mapped to a tab type, and keys that map to null are skipped.
	 */
	private void createAndAddTabs() {
		Resources res = getResources();
		boolean isTourOnlyList = getLoadBundle().getTreeType() != null && getLoadBundle().getTreeType() == TreeType.TOUR;
		String[] tabOrder;
		if (isTourOnlyList) {
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_tour);
		} else if (this.getIntent().getBooleanExtra("snowreport", false)) {
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_snowreport);
		} else if (getLoadBundle().getTreeType() == TreeType.CONDITION) {
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_condition);
		} else if (getLoadBundle().getTreeType() == TreeType.OFFER) {
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_offer);
		} else {
			tabOrder = res.getStringArray(R.array.tab_order_detaillist_poi);
		}
		// The selector works out the start tab from the startTabKey extra and the region bounding
		// box; if that tab is not in the order, index 0 stays selected.
		DetailListTabSelector tabSelector = new DetailListTabSelector(this.getIntent().getStringExtra("startTabKey"));
		tabSelector.setBoundingBox(this.getIntent().getStringExtra("regionBoundingBox"));
		IDetailListFragment.DetailListTabType selectedTab = tabSelector.getSelectedTab();
		int selectedTabIndex = 0;
		if (tabOrder != null && tabOrder.length > 0) {
			IDetailListFragment.DetailListTabType tabType;
			for (int i = 0; i < tabOrder.length; i++) {
				tabType = IDetailListFragment.DetailListTabType.fromAlpBuilderKey(tabOrder[i]);
				if (tabType != null) {
					if (tabType.equals(selectedTab)) {
						selectedTabIndex = i;
					}
					Bundle bundle = new Bundle();
					bundle.putString("IDetailListFragment-tabtype", tabType.name());
					// Memo sections are shown for ordinary favorites baskets and own-content
					// sections only for the own-content basket, so at most one of the two flags is
					// true.
					bundle.putBoolean("display_memo_sections", mActivityMode == MODE_FAVORITES && !mMyContentMode);
					bundle.putBoolean("display_mycontent_sections", mActivityMode == MODE_FAVORITES && mMyContentMode);
					// Saving is offered only when offline saving is on and is not limited to maps.
					bundle.putBoolean("allow_save_elements", AppProperties.getOfflineSettings().offlineSavingEnabled() && !AppProperties.getOfflineSettings().limitedMapOfflineSavingEnabled());
					bundle.putBoolean("allow_copy_elements", mAllowCopyElements);
					bundle.putBoolean("allow_move_elements", mAllowMoveElements);
					bundle.putBoolean("allow_remove_elements", mAllowRemoveElements);
					bundle.putBoolean("allow_delete_elements", mAllowDeleteElements);
					bundle.putString(KEY_BASKET_ID, mBasketId);
					bundle.putBoolean("snowreport", this.getIntent().getBooleanExtra("snowreport", false));
					// Only list sort types and the map get a tab here; any other type falls to
					// default and gets none, and AR is added separately below when enabled.
					switch (tabType) {
						case ALPHABET :
						case DISTANCE :
						case DIFFICULTY :
						case DURATION :
						case LENGTH :
						case RANKING :
						case DEPTHOFSNOW :
						case LASTSNOWFALL :
						case DATE :
						case PRICE :
							addDetailListTab(tabType, bundle);
							break;
						case MAP :
							// The map tab gets its own arguments without the list flags; they only
							// hide the content panel.
							Bundle mapArgs = new Bundle();
							mapArgs.putBoolean("hide_content_panel", true);
							getActionBarManager().addABNavigationItem(getActionBar().newTab().setText(tabType.getCaptionResId()), new TabListener<MapFragmentContainer>(this, tabType.name(), MapFragmentContainer.class, mapArgs));
							break;
						default :
							break;
					}
				}
			}
		}

		if (AppProperties.showAugmentedReality()) {
			getActionBarManager().addABNavigationItem(getActionBar().newTab().setText(IDetailListFragment.DetailListTabType.AR.getCaptionResId()), new TabListener<ARFragment>(this, IDetailListFragment.DetailListTabType.AR.name(), ARFragment.class));
		}

		// The manager is initialized after all items are added and before the start tab is
		// selected.
		getActionBarManager().init(getActionBar());
		getActionBarManager().setGlobalTabListener(this);
		getActionBar().setSelectedNavigationItem(selectedTabIndex);

		// gerade hinzugefuegte fragmente ueber deren tags heraussuchen und als listeners registrieren:
		getSupportFragmentManager().executePendingTransactions();
		// Pending transactions were run first so fragments attached by the tab selection can be
		// found by tag; fragments that are missing or are not IDetailListFragment are only logged
		// and get no elements.
		for (String fTag : getActionBarManager().getFragmentsTags()) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(fTag);
			if (fragment != null && fragment instanceof IDetailListFragment) {
				Log.e(this.getClass(), "fragment registered on objectContainer " + fTag);
				getObjectContainer().addListener((IDetailListFragment) fragment);
			} else {
				Log.e(this.getClass(), "fragment NOT registered on objectContainer " + fTag);
			}
		}
	}

	/**
	 * Applies the saved condition filter to the live bundle again after the superclass restore,
	 * repeating what onCreate already did.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			String filter = savedInstanceState.getString("conditionFilterValue");
			if (filter != null) {
				getLoadBundle().setConditionFilterValue(ConditionFilterView.TimeFilterValue.valueOf(filter));
			}
		}
	}

	/**
	 * Cancels a running save without interrupting it, and detaches and destroys the banner before
	 * the superclass tears the activity down.
	 */
	@Override
	public void onDestroy() {
		if (mSaveContentsTask != null) {
			mSaveContentsTask.cancel(false);
		}
		if (adViewLayout != null && adView != null) {
			adViewLayout.removeView(adView);
			adViewLayout.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detaillisttabactivity_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// den Suchmenuepunkt nicht in Favoriten-, Track- und Objektlisten sowie bei Conditions anzeigen:
		menu.findItem(R.id.detaillisttabactivity_menu_search).setVisible(mActivityMode != MODE_FAVORITES && mActivityMode != MODE_TRACKS && mActivityMode != MODE_EXTERN_OBJECT_LIST && getLoadBundle().getTreeType() != TreeType.CONDITION);
		// den Filtermenuepunkt nur bei Conditions anzeigen:
		menu.findItem(R.id.detaillisttabactivity_menu_filter).setVisible(getLoadBundle().getTreeType() == TreeType.CONDITION);
		// den Addmenuepunkt nur anzeigen, wenn der Liste etwas hinzugefuegt werden darf:
		boolean allowAddOwnContent = mMyContentMode && (AppProperties.hasTrackRecorder() || AppProperties.hasTourPlanner());
		// Add covers two cases: own content needs a track recorder or tour planner, and conditions
		// need the create permission; onOptionsItemSelected tells them apart by mMyContentMode.
		boolean allowAddCondition = getLoadBundle().getTreeType() == TreeType.CONDITION  && AppProperties.canCreateConditions();
		menu.findItem(R.id.detaillisttabactivity_menu_add).setVisible(allowAddOwnContent || allowAddCondition);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home first closes an active search instead of navigating up; any item not handled here
		// goes to the superclass.
		boolean handled = true;
		if (isHomeMenu(item) && getObjectContainer().hasSearchResult()) {
			closeSearchResults();
		} else if (item.getItemId() == R.id.detaillisttabactivity_menu_search) {
			onSearchRequested();
		} else if (item.getItemId() == R.id.detaillisttabactivity_menu_filter) {
			onOpenFilterRequested();
		} else if (item.getItemId() == R.id.detaillisttabactivity_menu_add) {
			boolean track = mMyContentMode;
			if (track) {
				onAddNewOwnContentRequested();
			} else {
				onAddConditionRequested();
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void refresh() {
		mLoadingCompleted = true;

		FragmentManager fManager = getSupportFragmentManager();
		// The tab shown again after loading is attached by a pending transaction; run it, so the
		// shown tab's fragment is the one found here.
		fManager.executePendingTransactions();
		Fragment activeFragment = fManager.findFragmentById(R.id.realtabcontent);
		// aktualisiere die refresh-option:
		if (activeFragment != null && activeFragment.getArguments() != null) {
			activeFragment.getArguments().putBoolean("allow_refresh_elements", mAllowRefreshElements);
		}

		// Two empty lists are passed, so no elements are reported as added; the call and
		// onLoadingCompleted notify the shown fragment that loading has finished.
		IDetailListFragment detailListFragment = (IDetailListFragment) fManager.findFragmentById(R.id.realtabcontent);
		if (detailListFragment != null) {
			detailListFragment.onDetailListElementsAdded(new ArrayList<TourOrPoi>(), new ArrayList<TourOrPoi>());
			detailListFragment.onLoadingCompleted();
		}
	}

	/**
	 * The dialog holds a filter view preset to the current value; applying the same value only
	 * closes it, while a new value is stored in the bundle and reloads the list. Always returns
	 * true.
	 */
	public boolean onOpenFilterRequested() {
		final ConditionFilterView filter = new ConditionFilterView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(filter).setCancelable(true);
		final AlertDialog filterDialog = builder.create();

		filter.setFilterValue(getLoadBundle().getConditionFilterValue());
		filter.setFilterListener(new ConditionFilterView.FilterListener() {
			@Override
			public void onApplyFilterRequest(ConditionFilterView.TimeFilterValue filterValue) {
				filterDialog.dismiss();
				if (getLoadBundle().getConditionFilterValue() != filterValue) {
					getLoadBundle().setConditionFilterValue(filterValue);
					loadElements();
				}
			}
		});
		filterDialog.show();
		return true;
	}

	/**
	 * With both tools the user picks one in a dialog, with one tool it starts directly, and with
	 * neither nothing happens; each path starts the tool under NEW_TOUR_REQUEST so
	 * onActivityResult can reload.
	 */
	public void onAddNewOwnContentRequested() {
		if (AppProperties.hasTourPlanner() && AppProperties.hasTrackRecorder()) {
			final CharSequence[] items = {getString(R.string.Track_aufzeichnen), getString(R.string.Tourenplaner)};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Neu);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					CharSequence newTourItem = items[item];
					// The picked entry is matched by its text against the same strings used to
					// build the list.
					if (newTourItem.equals(getString(R.string.Track_aufzeichnen))) {
						Intent intent = new Intent(DetailListTabActivity.this, TrackingTabActivity.class);
						startActivityForResult(intent, AppProperties.NEW_TOUR_REQUEST);
					} else if (newTourItem.equals(getString(R.string.Tourenplaner))) {
						Intent intent = new Intent(DetailListTabActivity.this, TourPlanningActivity.class);
						startActivityForResult(intent, AppProperties.NEW_TOUR_REQUEST);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (AppProperties.hasTourPlanner()) {
			Intent intent = new Intent(this, TourPlanningActivity.class);
			startActivityForResult(intent, AppProperties.NEW_TOUR_REQUEST);
		} else if (AppProperties.hasTrackRecorder()) {
			Intent intent = new Intent(this, TrackingTabActivity.class);
			startActivityForResult(intent, AppProperties.NEW_TOUR_REQUEST);
		}
	}

	public void onAddConditionRequested() {
		Intent intent = new Intent(this, ConditionActivity.class);
		startActivityForResult(intent, AppProperties.NEW_CONDITION_REQUEST);
	}

	/**
	 * A new tour or condition reloads the list on success; a closed detail view reloads with force
	 * refresh only when it returns FORCE_REFRESH as true.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AppProperties.NEW_CONDITION_REQUEST || requestCode == AppProperties.NEW_TOUR_REQUEST) {
			if (resultCode == RESULT_OK) {
				Log.i(this.getClass(), "forced refreshing data after new object created");
				loadElements();
			}
		} else if (requestCode == AppProperties.SHOW_DETAILS_REQUEST) {
			if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("FORCE_REFRESH", false)) {
				Log.i(this.getClass(), "forced refreshing data after details view closed");
				loadElementsForceRefresh();
			}
		}
	}

	/**
	 * Search intents arrive here; the category ids come from the first loaded element, so a search
	 * needs a non-empty list, and an element without category ids is not searched.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && !getObjectContainer().isEmpty()) {
			TourOrPoi element = getObjectContainer().first();
			String categoryId = element.getCategoryid();
			if (categoryId != null) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				new SearchTask(this).runOnThreadPool(new String[] {categoryId, query.trim()});
			}
		}
	}

	/**
	 * Searches on the web per category and keeps only ids already in the loaded container, so
	 * results are always a subset of the current list.
	 */
	private class SearchTask extends LoadWithProgressTask<String, Object, Boolean> {
		private String searchString;

		public SearchTask(ActionBarActivity activity) {
			super(activity, activity);
		}

		@Override
		protected void onDialogCancelled() {
			cancel(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The first parameter may list several categories separated by commas, for example 5,7
			// gives two web searches whose hits are gathered into one list.
			String[] categoryIds = params[0].split(",");
			searchString = params[1];
			Boolean hasResult;
			try {
				List<TourOrPoi> searchedElements = new ArrayList<TourOrPoi>();
				for (int k = 0; k < categoryIds.length; k++) {
					String categoryId = categoryIds[k];
					ArrayList<String> ids = mApi.searchOnWeb(searchString, categoryId);
					Log.e(getClass(), ids.size() + " searchresults for category " + categoryId);
					for (String id : ids) {
						for (TourOrPoi top : getObjectContainer()) {
							// The inner loop stops at the first match, so each returned id adds at
							// most one element per category.
							if (top.getId().equals(id)) {
								searchedElements.add(top);
								break;
							}
						}
					}
				}
				// Fuege alle Elemente dem SearchObjectContainer hinzu (filtere aber noch die Elemente, die nicht mit den Settings uebereinstimmen):
				ElementLoaderTask.filterElements(searchedElements, getLoadBundle());
				getObjectContainer().setSearchResult(searchedElements);
				// The result is read after filtering, so hits that all fail the bundle's filter
				// count as no result.
				hasResult = getObjectContainer().hasSearchResult();
			} catch (Exception e) {
				// Any exception counts as no result and leads to the no-result dialog.
				e.printStackTrace();
				hasResult = false;
			}
			return hasResult;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Nothing is shown if the task was cancelled from its progress dialog.
			if (!isCancelled()) {
				if (!result) {
					// Title and up button are reset only if the container holds no search result.
					if (!getObjectContainer().hasSearchResult()) {
						getActionBar().setTitle(headerText);
						getActionBar().setDisplayHomeAsUpEnabled(false);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.Kein_Ergebnis).setMessage(R.string.Die_Suche_war_leider_erfolglos).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					try {
						// The query is decoded for display; if it is not valid URL encoding the
						// raw text is kept, and the title ends with a right double quotation mark.
						searchString = URLDecoder.decode(searchString, "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						Log.e(getClass(), "searchTask: encode error");
					}
					getActionBar().setTitle(getString(R.string.Suche_nach__) + searchString + "\u201d");
					getActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
		}

	}

	/**
	 * Returns the list to its full contents and restores the header; does nothing when no search
	 * is active.
	 */
	public void closeSearchResults() {
		if (getObjectContainer().hasSearchResult()) {
			getObjectContainer().clearSearchResult();
			getActionBar().setTitle(headerText);
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * The default listener reloads the list with force refresh after a successful save; failure
	 * and cancel leave the list as it is.
	 */
	@Override
	public void startOfflineSaving() {
		startOfflineSaving(new ISaveOfflineListener() {
			@Override
			public void onSavingFinished() {
				loadElementsForceRefresh();
			}

			@Override
			public void onSavingFailed(int errorMessageId) {
				// nothing to do
			}

			@Override
			public void onSavingCanceled() {
				// nothing to do
			}
		});
	}

	/**
	 * Saves the objects picked in saveObjectsOffline, ignoring the user's map selection; the task
	 * is kept so onDestroy can cancel it.
	 */
	@Override
	public void startOfflineSaving(ISaveOfflineListener listener) {
		if (mObjectsToSave != null) {
			mSaveContentsTask = new SaveContentsTask(this);
			mSaveContentsTask.setListener(listener);
			TourOrPoi[] pArray = new TourOrPoi[mObjectsToSave.size()];
			mSaveContentsTask.setConsiderUserMapSelection(false);
			mSaveContentsTask.run(mObjectsToSave.toArray(pArray));
		}
	}

	/**
	 * An empty selection only shows a toast. For favorites and external id lists no type is
	 * passed; otherwise the type of the first loaded element is passed for the whole list.
	 */
	public void saveObjectsOffline(List<TourOrPoi> toSave) {
		if (toSave.size() == 0) {
			Toast.makeText(this, R.string.Sie_haben_keine_Auswahl_getroffen_, Toast.LENGTH_SHORT).show();
		} else {
			mObjectsToSave = toSave;
			OfflineSaving.start(this, mActivityMode == MODE_FAVORITES || mActivityMode == MODE_EXTERN_OBJECT_LIST ? null : getObjectContainer().first().getType());
		}
	}

	/**
	 * Hides the action bar while the map is full screen and shows it again afterwards.
	 */
	@Override
	public void onFragmentFullscreenToggled(boolean toggled) {
		// FRAGMENT: MAPFRAGMENT
		if (toggled) {
			getActionBar().hide();
		} else {
			getActionBar().show();
		}
	}

	@Override
	public void onCompassToggled(boolean isCompassSupported) {
		// FRAGMENT: MAPFRAGMENT
	}

	@Override
	public void onSelectedLayerChanged() {
		// FRAGMENT: MAPFRAGMENT
	}

	/**
	 * A tagged image button carries the id of the element to remove; the first element with that
	 * id is removed from both the favorites and the container, then the empty-list check runs.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof ImageButton && v.getTag() != null) {
			// remove from favorites
			for (TourOrPoi tourOrPoi : getObjectContainer()) {
				String id = (String) v.getTag();
				if (id != null && id.equals(tourOrPoi.getId())) {
					FavoritesManager manager = FavoritesAccess.getManager(this);
					manager.removeFromFavorites(tourOrPoi);
					getObjectContainer().remove(tourOrPoi);
					break;
				}
			}
			handleEmptyList();
		}
	}

	/**
	 * An empty own-content basket stays open and only rebuilds the menu, so its add item stays
	 * reachable; any other empty list shows a dialog that closes the activity.
	 */
	public void handleEmptyList() {
		// Close Activity if there are no more items
		if (getObjectContainer().isEmpty()) {
			if (mBasketId != null && mBasketId.equals(BasketType.MYCONTENT.getId())) {
				supportInvalidateOptionsMenu();
			} else {
				showEmptyListDialogAndCloseActivity();
			}
		}
	}

	private void showEmptyListDialogAndCloseActivity() {
		// Posted through runOnUiThread so the dialog is built on the UI thread whatever thread
		// calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Track lists get their own empty-list texts; all other modes share the generic
				// ones.
				int titleId = mActivityMode == MODE_TRACKS ? R.string.Ihre_Tourenliste_ist_leer : R.string.Diese_Liste_ist_leer;
				int messageId = mActivityMode == MODE_TRACKS ? R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_ : R.string.Sie_koennen_ueber_den_Menuepunkt__Mehr__der_Detailansichten_Inhalte_zum_Merkzettel_hinzufuegen_;
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
				builder
					.setTitle(titleId)
					.setMessage(messageId)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Overridden only to remember the started action mode for onTabSelected.
	 */
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		mActionMode = super.startActionMode(callback);
		return mActionMode;
	}

	/**
	 * Ends any selection mode, asks the new tab to reset its list position, and offers refresh
	 * only to list fragments, and only when it is allowed and loading has finished.
	 */
	@Override
	public void onTabSelected(String tag) {
		if (mActionMode != null) {
			mActionMode.finish();
		}
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null && fragment.getArguments() != null) {
			fragment.getArguments().putBoolean("IDetailListFragment-resetListPosition", true);
			// aktualisiere die refresh-option (nur verfuegbar, wenn erlaubt und die liste geladen ist):
			if (fragment instanceof IDetailListFragment) {
				fragment.getArguments().putBoolean("allow_refresh_elements", mAllowRefreshElements && mLoadingCompleted);
			}
		}
	}

	private void addDetailListTab(IDetailListFragment.DetailListTabType tabType, Bundle bundle) {
		getActionBarManager().addABNavigationItem(getActionBar().newTab().setText(tabType.getCaptionResId()), new TabListener<DetailListFragment>(this, tabType.name(), DetailListFragment.class, bundle));
	}

	/**
	 * Connects the element loader to the UI: a delayed progress dialog, hidden navigation during
	 * partial updates, error dialogs that close the activity, and a final refresh.
	 */
	private class ElementLoaderCallbacks implements ElementLoaderTask.ElementLoaderActivityCallbacks {
		private ProgressDialog progressDialog;
		/**
		 * Set when navigation was hidden during an update, so onTaskPostExecute shows it again
		 * exactly once.
		 */
		private boolean mHiddenNavigation;
		// startet progressdialog verzoegert, damit schnelle requests nicht flackern:
		private ProgressTimer progressTimer;

		@Override
		public void onTaskPreExecute(ElementLoaderTask task) {
			// Clears a dialog or timer left over from an earlier load before starting a new one.
			hideProgressDialog();

			final DetailListTabActivity activity = DetailListTabActivity.this;
			progressTimer = new ProgressTimer();
			// The dialog appears only if loading still runs after 400 ms; the timer thread posts
			// to the UI thread, and the lock on the timer keeps the show check and
			// hideProgressDialog apart, so no dialog appears after the timer was cancelled.
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (progressTimer) {
								if (progressTimer.isCancelled() || !isActive()) return;
								Log.i(this.getClass(), "show progress");
								// Cancelling the dialog finishes the whole activity, not only the
								// dialog.
								progressDialog = ProgressDialog.show(activity, "", getString(R.string._Wird_geladen_____), true, true, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										dialog.dismiss();
										finish();
									}
								});
							}
						}
					});
				}
			}, 400);
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onTaskPostExecute(ElementLoaderTask task, int[] resultMessageIds) {
			hideProgressDialog();
			setProgressBarIndeterminateVisibility(false);

			// Non-null ids mean failure: element 0 is the title and element 1 the message, and
			// confirming finishes the activity.
			if (resultMessageIds != null) {
				cancelElementLoading();
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
				builder.setTitle(resultMessageIds[0])
					.setMessage(resultMessageIds[1])
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				if (mHiddenNavigation) {
					try {
						getActionBarManager().showNavigation(getActionBar());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mHiddenNavigation = false;
					}
				}
				// Refresh and the menu update run only while isActive is true.
				if (isActive()) {
					refresh();
					supportInvalidateOptionsMenu();
				}
			}
		}

		/**
		 * Any update ends the pending progress dialog; tab navigation stays hidden until the final
		 * update, and the loader's header proposal only fills an empty title.
		 */
		@Override
		public void onTaskUpdated(ElementLoaderTask task, boolean finishing, String headerProposal) {
			hideProgressDialog();
			if (!finishing) {
				mHiddenNavigation = true;
				getActionBarManager().hideNavigation(getActionBar());
			}
			if ((getActionBar().getTitle() == null || getActionBar().getTitle().equals("")) && headerProposal != null) {
				setActionBarTitle(headerProposal);
			}
		}

		/**
		 * Cancels the timer and dismisses a shown dialog under the same lock the show code uses;
		 * does nothing if the timer was already cancelled.
		 */
		private void hideProgressDialog() {
			if (progressTimer != null && !progressTimer.isCancelled()) {
				synchronized (progressTimer) {
					progressTimer.cancel();
					if (progressDialog != null && progressDialog.isShowing()) {
						Log.i(this.getClass(), "hide progress");
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		}
	}
}
