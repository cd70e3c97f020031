/*
 * Loads one list of tours or points of interest on a thread pool and applies the results to a
 * DetailListObjectContainer on the UI side. loadElements starts the task only when a LoadBundle is
 * set. doInBackground branches on the bundle's mode: favorites, GPX tracks, an external id list or
 * a category. It sends each change as an UpdateAction through publishProgress, and
 * onProgressUpdate applies that action to the container. Id lists, and any exception in the
 * background step, go through loadDataFromWeb, which reads and fills the internal-storage cache.
 * onPostExecute picks the message shown when nothing loaded, and a category load may start a
 * background update service whose results return through the UpdateListener methods.
 */
package de.mirorix.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.LoadBundle;
import de.mirorix.comparators.TourOrPoiAlphabetComparator;
import de.mirorix.framework.AsynchronousTask;
import de.mirorix.images.MarkerIconFactory;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.tracking.GPXUtils;
import de.mirorix.utils.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * <p>
 * Description: Basisklasse fuer das nebenlaeufige (asynchrone) Laden von
 * Daten
 * </p>
 */
public class ElementLoaderTask extends AsynchronousTask<Boolean, UpdateAction, int[]> implements OAApiV1.UpdateListener {

	private final OAApiV1 mApi;
	private final OAApiV2 mApiV2;
	private final Context mContext;
	private DetailListObjectContainer mObjectContainer;
	private ElementLoaderActivityCallbacks mActivityCallbacks;
	private LoadBundle mLoadBundle;
	private String headerText;
	/**
	 * Set once loadDataFromWeb runs; from then on onProgressUpdate passes animate=false to
	 * onTaskUpdated.
	 */
	private boolean receivingDataFromWeb;

	/**
	 * Created in onPreExecute and handed to the update service in startCategoryUpdate, so
	 * startCategoryUpdate must not run before onPreExecute.
	 */
	private CategoryUpdateResultReceiver mCategoryUpdateResultReceiver;

	public ElementLoaderTask(Context context, ElementLoaderActivityCallbacks parentOverview,
			DetailListObjectContainer objectContainer, LoadBundle loadBundle) {
		mContext = context;
		mApi = OAApiV1.instance(mContext);
		mApiV2 = OAApiV2.instance(mContext);
		mObjectContainer = objectContainer;
		mActivityCallbacks = parentOverview;
		mLoadBundle = loadBundle;
	}

	/**
	 * Copies context, APIs, container, callbacks and bundle, but not headerText, the receiver or
	 * the web flag, so the copy starts with that state unset.
	 */
	public ElementLoaderTask(ElementLoaderTask loaderTask) {
		this.mContext = loaderTask.mContext;
		this.mApi = loaderTask.mApi;
		this.mApiV2 = loaderTask.mApiV2;
		this.mObjectContainer = loaderTask.mObjectContainer;
		this.mActivityCallbacks = loaderTask.mActivityCallbacks;
		this.mLoadBundle = loaderTask.mLoadBundle;
	}

	public void loadElements() {
		loadElements(false, true);
	}

	public void loadElements(boolean clearOldData) {
		loadElements(clearOldData, true);
	}

	/**
	 * The two flags travel as a Boolean array read by position in doInBackground: index 0 is
	 * clearOldData, index 1 is backgroundUpdate. With no bundle nothing runs and no callback
	 * fires.
	 */
	public void loadElements(boolean clearOldData, boolean backgroundUpdate) {
		if (mLoadBundle != null) {
			runOnThreadPool(new Boolean[] { clearOldData, backgroundUpdate });
		}
	}

	public LoadBundle getLoadBundle() {
		return this.mLoadBundle;
	}

	/**
	 * setup starting of the task
	 */
	protected void onPreExecute() {
		mActivityCallbacks.onTaskPreExecute(this);

		// new Handler() binds to the looper of the thread calling onPreExecute.
		mCategoryUpdateResultReceiver = new CategoryUpdateResultReceiver(new Handler(), this);
	}

	/**
	 * lade Daten auf mObjectContainer thread sicher
	 * muss mit publishProgress und dem Objekt UpdateAction arbeiten
	 */
	@Override
	protected int[] doInBackground(Boolean... objects) {

		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		boolean clearOldData = objects[0];
		boolean backgroundUpdate = objects[1];

		// Regions derived from the user location replace the bundle's regions before any mode
		// runs, so later region filtering uses the derived set.
		if (mLoadBundle.hasUserLocation()) {
			mLoadBundle.setRegions(mApi.getRegionsFromUserLocation(mLoadBundle.getUserLocation(), mLoadBundle.getRegions()));
		}

		try {

			switch (mLoadBundle.getMode()) {
			case FAVORITES:
				FavoritesManager fManager = FavoritesAccess.getManager(mContext);
				Set<TourOrPoi> favorites = fManager.getFavorites(mLoadBundle.getBasketId());
				// The clear is sent ahead of the add so old entries are dropped before the
				// favorites arrive.
				if (clearOldData) {
					publishProgress(UpdateAction.clearElements());
				}
				publishProgress(UpdateAction.addAll(favorites));

				break;
			case TRACKS:
				Set<TourOrPoi> tracks;
				// A failure reading tracks is only printed and nothing is added; if the container
				// is then empty, onPostExecute shows the empty-tracks message.
				try {
					tracks = GPXUtils.getGPXTracks(mContext);
					publishProgress(UpdateAction.addPublishedOrOwn(tracks));
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case OBJECT_ID_LIST:

				// A search string without an external list first runs a web search; the returned
				// ids are joined with commas, e.g. ["12","34","56"] becomes "12,34,56", and stored
				// as the external list.
				if (!mLoadBundle.hasExternObjects() && mLoadBundle.hasSearchString()) {
					headerText = mContext.getString(R.string.Suche_nach__).concat(mLoadBundle.getSearchString() + "\u201d");
					ArrayList<String> ids = mApi.searchOnWeb(URLDecoder.decode(mLoadBundle.getSearchString(), "UTF-8"),
							mLoadBundle.getTreeType().name().toLowerCase(Locale.GERMANY));
					// An empty search result ends the task with the no-result /
					// search-unsuccessful message pair.
					if (ids.size() == 0) { return new int[] { R.string.Kein_Ergebnis,
							R.string.Die_Suche_war_leider_erfolglos }; }
					StringBuilder sBuilder = new StringBuilder();
					sBuilder.append(ids.get(0));
					for (int i = 1; i < ids.size(); i++) {
						sBuilder.append(",");
						sBuilder.append(ids.get(i));
					}
					mLoadBundle.setExternObjectList(sBuilder.toString());
				}

				// Also reached when there was no search string, so a bundle with neither ends with
				// the error pair.
				if (!mLoadBundle.hasExternObjects()) {
					Log.e(this.getClass(), "Aborted loading elements cause externobjectlist or treetype is missing");
					return new int[] { R.string.Kein_Ergebnis,
							R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_ };
				}
				Log.d(this.getClass(), "load extern elements from web...");

				loadDataFromWeb();
				break;

			case CATEGORY:
				if (mLoadBundle.getTreeType() == null) {
					Log.e(this.getClass(), "Aborted Loading elements cause treetype is missing");
					return new int[] { R.string.Kein_Ergebnis,
							R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_ };
				}

				Log.e(this.getClass(), "MODE CATEGORY: " + mLoadBundle.getTreeType().name() + " " + (mLoadBundle.hasCategoryIds() ? mLoadBundle.getCategoryIds() : "no category ids") + " "
						+ mLoadBundle.getCategoryName());

				// Any exception from here on, such as a missing tree file, lands in the outer
				// catch, which falls back to loadDataFromWeb.
				CatTree tree = mApiV2.getCatTree(mContext, mLoadBundle.getTreeType());

				// The name-or-tag lookup runs only when no ids were given.
				if (!mLoadBundle.hasCategoryIds() && mLoadBundle.hasCategoryName()) {
					Log.d(this.getClass(), "trying to get catId by catname");
					mLoadBundle.setCategoryIds(tree.getCategoryIdByNameOrTag(mLoadBundle.getCategoryName()));
				}

				if (!mLoadBundle.hasCategoryIds()) {
					Log.d(this.getClass(), "Aborted Loading elements cause categoryId is missing");
					return new int[] { R.string.Kein_Ergebnis,
							R.string.Es_ist_ein_Fehler_aufgetreten__Bitte_ueberpruefen_Sie_Ihre_Interverbindung_ };
				}

				List<de.mirorix.objects.Category> loadedCategories = new ArrayList<de.mirorix.objects.Category>();
				if (mObjectContainer != null) {

					// For each requested id, walks the top level and one level of subcategories.
					// Id "0" collects every top-level category without children plus every
					// subcategory and never stops early; any other id stops at its first match.
					// Example: ids ["0"] over A (no children) and B (children B1, B2) yields A,
					// B1, B2.
					List<String> categoryIds = mLoadBundle.getCategoryIds();
					for (int i = 0; i < categoryIds.size(); i++) {

						// id "0" selects all categories
						boolean keepSearching = categoryIds.get(i).equals("0");
						breakFirstLoop: for (de.mirorix.objects.Category cat : tree.getCategory()) {
							if (cat != null && cat.getId() != null && (cat.getId().equals(categoryIds.get(i)) || keepSearching && cat.getCategory() == null)) {
								loadedCategories.add(cat);
								if (!keepSearching) {
									break breakFirstLoop;
								}
							}

							if (cat.getCategory() != null) {
								boolean secondLoopBreak = false;
								for (de.mirorix.objects.Category subCat : cat.getCategory()) {

									if (subCat != null && subCat.getId() != null && (subCat.getId().equals(categoryIds.get(i)) || keepSearching)) {
										loadedCategories.add(subCat);
										if (!keepSearching) {
											secondLoopBreak = true;
											break;
										}
									}
								}
								// secondLoopBreak is only set when not keepSearching, so a
								// subcategory match also ends the outer walk.
								if (secondLoopBreak && !keepSearching) {
									break breakFirstLoop;
								}
							}
						}
					}

					publishProgress(UpdateAction.categoriesLoaded(loadedCategories));
				}

				// Keeps any header already set; otherwise the first loaded category's name becomes
				// the header.
				if (headerText == null && loadedCategories != null && loadedCategories.size() > 0) {
					headerText = loadedCategories.get(0).getName();
				}

				// Runs one web search per loaded category and stores the merged ids as the
				// bundle's object ids, so filterElements then keeps only those ids. If no ids come
				// back, the task ends with the search-unsuccessful pair.
				if (mLoadBundle.hasSearchString()) {
					ArrayList<String> ids = new ArrayList<String>();
					for (int i = 0; i < loadedCategories.size(); i++) {
						ids.addAll(mApi.searchOnWeb(URLDecoder.decode(mLoadBundle.getSearchString(), "UTF-8"), loadedCategories.get(i).getId()));
					}
					if (ids.size() == 0) { return new int[] { R.string.Kein_Ergebnis,
							R.string.Die_Suche_war_leider_erfolglos }; }
					mLoadBundle.setObjectIds(ids.toArray(new String[ids.size()]));
				}

				if (clearOldData) {
					publishProgress(UpdateAction.clearElements());
				}

				// The filter action goes out before any elements are added; the value may be null
				// when no condition filter is set.
				publishProgress(UpdateAction.filterElements(mLoadBundle.getConditionFilterValue()));
				for (int i = 0; i < loadedCategories.size(); i++) {
					// Builds the per-category key: the id, plus "-" and the range when a condition
					// filter is set, e.g. id "123" with range "7" gives "123-7".
					String loadBundleID = loadedCategories.get(i).getId();
					if (mLoadBundle.hasConditionFilterValue()) {
						loadBundleID += "-" + mLoadBundle.getConditionFilterValue().getRange();
					}
					List<TourOrPoi> loadedElements = mApi.getOids(loadBundleID, mLoadBundle.getRegions(), mLoadBundle.getSourceIds(), mLoadBundle.getObjectIds());

					// do filtering not on ui thread
					filterElements(loadedElements, mLoadBundle);

					publishProgress(UpdateAction.addPublishedOrOwn(loadedElements));
				}

				// Handled in onProgressUpdate, after all categories' elements were published.
				publishProgress(UpdateAction.loadCategoryIcon());

				// TOPTIP trees never trigger the background category update.
				if (backgroundUpdate && mLoadBundle.getTreeType() != TreeType.TOPTIP) {
					startCategoryUpdate();
				}
				break;
			}

		} catch (Exception e) {
			// Returning null lets onPostExecute choose the default message; if the task was
			// cancelled, the web fallback is skipped.
			e.printStackTrace();

			Log.d(this.getClass(), "ElementLoaderTask: file not found -> get data from web");

			// nur laden, wenn Task nicht canceled wurde
			if (isCancelled()) { return null; }

			loadDataFromWeb();
		}
		return null;
	}

	private void loadDataFromWeb() {
		// Marks later UI updates as coming from the web.
		receivingDataFromWeb = true;

		switch (mLoadBundle.getMode()) {
		case OBJECT_ID_LIST:
			List<String> objectList = mLoadBundle.getExternObjectList();

			List<String> singleIds = new ArrayList<String>();
			List<TourOrPoi> cachedElements = new ArrayList<TourOrPoi>();

			// Each external id is tried from internal storage first; any exception while reading
			// it queues that id for the web. Cached hits are filtered and published before any web
			// request is made.
			for (int i = 0; i < objectList.size(); i++) {
				try {
					TourOrPoi top = mApi.receiveDetailedGsonFromInternalStorage(objectList.get(i));
					cachedElements.add(top);
				} catch (Exception e) {
					// tour or poi not in cache -> load from web
					singleIds.add(objectList.get(i));
				}
			}

			filterElements(cachedElements, mLoadBundle);
			if (cachedElements.size() > 0) {

				publishProgress(UpdateAction.addPublishedOrOwn(cachedElements));
				publishProgress(UpdateAction.onTaskUpdated());

			}

			// The uncached ids are batched into request strings, and loadTourOrPois fetches them
			// with detailed caching on.
			String[] requests = WebUtils.requestifyIdCollection(singleIds);
			Log.e(this.getClass(), "Requests " + requests.length);

			loadTourOrPois(requests, true);

			break;

		case CATEGORY:
			loadCategoryTourOrPoisFromWeb();
			break;
		}
	}

	private void loadCategoryTourOrPoisFromWeb() {

		Log.init(mContext);

		if (!mLoadBundle.hasCategoryIds()) {
			Log.e(this.getClass(), "no category ids set");
		} else {
			Log.e(this.getClass(), mLoadBundle.getCategoryIds() + " " + mLoadBundle.getTreeType());
			List<String> categoryIds = mLoadBundle.getCategoryIds();
			for (int i = 0; i < categoryIds.size(); i++) {

				// One request set per category id; the condition filter date is passed only when a
				// filter value is present.
				String[] webRequest = mApi.createObjectsRequestString(categoryIds.get(i), mLoadBundle.getTreeType(), null, mLoadBundle.hasConditionFilterValue() ? mLoadBundle
						.getConditionFilterValue().getFilterDate() : null);

				if (webRequest != null) {
					ArrayList<TourOrPoi> tourOrPois = loadTourOrPois(webRequest, false);

					// cache data only when task hasn't been canceled
					if (!isCancelled() && categoryIds.get(i) != null && tourOrPois.size() > 0) {
						Collections.sort(tourOrPois, new TourOrPoiAlphabetComparator());

						String catId = categoryIds.get(i);
						if (mLoadBundle.getTreeType() == TreeType.CONDITION) {
							catId += "-" + mLoadBundle.getConditionFilterValue().getRange();
						}
						mApi.cacheGsonsToInternalStorage(catId, tourOrPois);

						tourOrPois.clear();

						Log.d(this.getClass(), "PopulateListTask: data from web cached to internalStorage");
					}
				}
			}
		}
	}

	/**
	 * Runs requests in order and checks for cancellation before and after each one. Every response
	 * goes unfiltered into the returned list and is optionally cached. A filtered copy is then
	 * published, followed by ON_TASK_UPDATED, so the view refreshes chunk by chunk.
	 */
	private ArrayList<TourOrPoi> loadTourOrPois(String[] webRequest, boolean cacheToInternalStorage) {
		ArrayList<TourOrPoi> result = new ArrayList<TourOrPoi>();

		if (webRequest != null) {
			for (int i = 0; i < webRequest.length && !isCancelled(); i++) {
				Set<DetailedTourOrPoi> response = mApi.getFullDataGsonsFromWeb(webRequest[i]);

				if ((response != null) && !isCancelled()) {
					result.addAll(response);

					if (cacheToInternalStorage) {
						mApi.cacheDetailedGsonsToInternalStorage(response);
					}

					// do filtering not on ui thread
					ArrayList<TourOrPoi> filteredElements = new ArrayList<TourOrPoi>();
					filteredElements.addAll(response);
					filterElements(filteredElements, mLoadBundle);

					if (filteredElements.size() > 0) {
						publishProgress(UpdateAction.addPublishedOrOwn(filteredElements));
						publishProgress(UpdateAction.onTaskUpdated());
					}
				}
			}
		}

		return result;
	}

	/**
	 * update UI on UI Thread
	 */
	@Override
	protected void onProgressUpdate(UpdateAction... updateObject) {

		// Only the first action of each call is applied; publishProgress is always called with one
		// action here.
		if ((updateObject != null) && (updateObject.length > 0)) {

			UpdateAction currentUpdate = updateObject[0];

			switch (currentUpdate.getActionType()) {
			case ADD_ALL:
				mObjectContainer.addAll(currentUpdate.getElements());
				break;
			case ADD_PUBLISHED_OR_OWN:
				mObjectContainer.addPublishedOrOwn(currentUpdate.getElements());
				break;
			case CLEAR:
				mObjectContainer.clearElements();
				break;
			case CATEGORIES_LOADED:
				mObjectContainer.informListenerOnCategoryObjectsLoaded(currentUpdate.getCategories(), mLoadBundle.getTreeType());
				break;
			case ON_TASK_UPDATED:
				// update view all time (in chunks and when task is completed)
				if (!mObjectContainer.isEmpty()) {
					// animate is true only while data has not come from the web; an empty
					// container gets no update call.
					mActivityCallbacks.onTaskUpdated(ElementLoaderTask.this, receivingDataFromWeb ? false : true, headerText);
				}
				break;
			case FILTER:
				mObjectContainer.filterElements(currentUpdate.getFilter());
				break;
			// Fetches the first element's category icon and recycles the bitmap at once; nothing
			// from it is kept here.
			case LOAD_CATEGORY_ICON:
				if ((mObjectContainer != null) && !mObjectContainer.isEmpty()) {
					if (mObjectContainer.first().getIconName() != null) {
						Bitmap bmp = MarkerIconFactory.getCategoryIcon(mObjectContainer.first().getIconName());
						if (bmp != null) {
							bmp.recycle();
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * update UI base on result received from doInBackground
	 */
	@Override
	protected void onPostExecute(int[] result) {

		// The final list is pushed with animate=true before any message is chosen.
		mActivityCallbacks.onTaskUpdated(ElementLoaderTask.this, true, headerText);

		int[] messageIds = null;
		// An explicit result from doInBackground wins. A null result with an empty container takes
		// the mode's default. CATEGORY picks one of four texts by user location and by whether the
		// tree is TOUR. OBJECT_ID_LIST has no default and falls through to the generic hint below.
		if ((result == null) && (mObjectContainer != null) && (mObjectContainer.isEmpty())) { // use default result
			switch (mLoadBundle.getMode()) {
			case CATEGORY:
				messageIds = new int[] {
						R.string.Kein_Ergebnis,
						mLoadBundle.hasUserLocation() ? (mLoadBundle.getTreeType() == TreeType.TOUR ? R.string.In_Ihrer_Umgebung_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_
								: R.string.In_Ihrer_Umgebung_konnte_kein_Objekt_der_gewaehlten_Kategorie_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Kategorie_)
								: (mLoadBundle.getTreeType() == TreeType.TOUR ? R.string.In_dieser_Region_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_
										: R.string.In_dieser_Region_konnte_kein_Objekt_der_gewaehlten_Kategorie_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Kategorie_) };
				break;
			case FAVORITES:
				messageIds = new int[] { R.string.Diese_Liste_ist_leer,
						R.string.Sie_koennen_ueber_den_Menuepunkt__Mehr__der_Detailansichten_Inhalte_zum_Merkzettel_hinzufuegen_ };
				break;
			case TRACKS:
				messageIds = new int[] { R.string.Ihre_Tourenliste_ist_leer, R.string.Sie_koennen_eigene_Touren_aufzeichnen_oder_heruntergeladene_GPX_Tracks_importieren_ };
				break;
			}
		} else {
			messageIds = result;
		}

		// If the container is still empty with no message, the generic connection hint is used.
		if ((messageIds == null) && mObjectContainer.isEmpty()) {
			messageIds = new int[] {
					R.string.Hinweis,
					R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_ };
		}

		// An empty MYCONTENT basket shows no message at all, even when doInBackground returned
		// one.
		if (mObjectContainer.isEmpty() && (mLoadBundle.hasBasketId() && mLoadBundle.getBasketId().equals(BasketType.MYCONTENT.getId()))) {
			messageIds = null;
		}

		mActivityCallbacks.onTaskPostExecute(this, messageIds);
	}

	/**
	 * Removes non-matching elements in place. Each check applies only if the bundle has that
	 * criterion: object ids, source ids, regions, then condition time. An element without region
	 * ids is removed whenever regions are set. Example: object ids {"1","2"} with sources {"s"}
	 * removes an element with id "2" and source "t".
	 */
	public static void filterElements(Collection<TourOrPoi> mDataToFilter, LoadBundle filter) {
		Iterator<TourOrPoi> iterator = mDataToFilter.iterator();
		while (iterator.hasNext()) {
			TourOrPoi top = iterator.next();

			boolean inList = true;

			if (filter.hasObjectIds()) {
				inList = false;
				for (int i = 0; i < filter.getObjectIds().length; i++) {
					if (filter.getObjectIds()[i].equals(top.getId())) {
						inList = true;
						break;
					}
				}
			}

			if (inList && filter.hasSourceIds()) {
				inList = false;
				for (int i = 0; i < filter.getSourceIds().length; i++) {
					if (filter.getSourceIds()[i].equals(top.getSourceId())) {
						inList = true;
						break;
					}
				}
			}

			if (inList && filter.hasRegions()) {
				inList = false;
				if (top.hasRegionIds()) {
					for (int i = 0; i < filter.getRegions().length; i++) {
						if (top.getRegionIds().contains(filter.getRegions()[i])) {
							inList = true;
							break;
						}
					}
				}
			}

			if (inList && filter.hasConditionFilterValue()) {
				inList = top.isInTime(filter.getConditionFilterValue());
			}

			if (!inList) {
				iterator.remove();
			}
		}
	}

	/**
	 * onTaskUpdated's animate flag is true from onPostExecute and for updates made before any web
	 * loading.
	 */
	public static interface ElementLoaderActivityCallbacks {
		public void onTaskPreExecute(ElementLoaderTask task);

		public void onTaskUpdated(ElementLoaderTask task, boolean animate, String header);

		public void onTaskPostExecute(ElementLoaderTask task, int[] messageIds);
	}

	//
	//
	// CATEGORY UPDATE
	//
	//

	public void startCategoryUpdate(OAApiV1.UpdateListener... updateListener) {

		// Nothing starts once cancelled or when the bundle has no or an empty category id list.
		if (!isCancelled() && mLoadBundle.hasCategoryIds()) {
			List<String> categoryIds = mLoadBundle.getCategoryIds();

			if (categoryIds.size() > 0) {

				if (updateListener != null) {
					for (int i = 0; i < updateListener.length; i++) {
						mCategoryUpdateResultReceiver.addUpdateListener(updateListener[i]);
					}
				}

				Intent updateIntent = CategoryUpdateService.generateIntent(mContext, categoryIds.toArray(new String[categoryIds.size()]), mLoadBundle.getTreeType(),
						mLoadBundle.getTreeType() == TreeType.CONDITION ? "-" + mLoadBundle.getConditionFilterValue().getRange() : "", mCategoryUpdateResultReceiver);

				Log.e(this.getClass(), "updating " + categoryIds.size() + " categories ...");

				mContext.startService(updateIntent);
			}
		}
	}

	@Override
	public void onCategoryUpdateDone(String catId, Set<TourOrPoi> updateElements) {

		Log.e(this.getClass(), "onCategoryUpdateDone() " + catId + ", size updateElements=" + updateElements.size());

		// Updated elements are filtered and added to the container directly, not through
		// publishProgress, and only when not cancelled and the app property allows delegate calls
		// after asynchronous updates.
		if (!isCancelled() && AppProperties.callDelegateAfterAsynchronousUpdates()) {
			filterElements(updateElements, mLoadBundle);
			mObjectContainer.addPublishedOrOwn(updateElements);
		}
	}

	@Override
	public void onNoCategoryUpdateNeeded(String categoryId) {
		Log.e(this.getClass(), "onNoCategoryUpdateNeeded() " + categoryId);
	}

	@Override
	public void onCategoryUpdateFailed(String categoryId) {
		Log.e(this.getClass(), "onCategoryUpdateFailed() " + categoryId);
	}

	@Override
	public void onUpdateStarted(String[] categoryIds) {
		Log.e(this.getClass(), "onUpdateStarted() " + Arrays.toString(categoryIds));
	}

	@Override
	public void onUpdateFinished(String[] categoryIds) {
		Log.e(this.getClass(), "onUpdateFinished() " + Arrays.toString(categoryIds));
	}
}
