/*
 * Static access point for favorites baskets, built around one lazily created FavoritesManager that
 * every public method gets through getManager. The first getManager call also moves old
 * "merkzettel" favorites into the mycontent and memo baskets, unless the favorites setting already
 * marks them as converted. Copy, move, remove and update calls are handed to the manager by basket
 * id. deleteElements deletes each element's content according to its type and removes the element
 * from every basket. A counting listener then reports one combined result once each element has
 * reported success or failure.
 */
package de.mirorix.api;

import android.app.Activity;
import android.content.Context;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.Setting;
import de.mirorix.bundles.NamedItem;
import de.mirorix.community.CommunityAccess;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FavoritesAccess {
	/**
	 * Created on the first getManager call and never reset here, so later calls share the same
	 * manager and its baskets.
	 */
	private static FavoritesManager favoritesManager;

	public static FavoritesManager getManager(Context context) {
		if (favoritesManager == null) {
			favoritesManager = new FavoritesManager(context);
			
			// The converted flag is set as soon as convertToNewFavorites returns, even when
			// storing the converted baskets did not succeed.
			if (!Setting.favorites().convertedToNewFavorites()) {
				convertToNewFavorites(context, favoritesManager);
				Setting.favorites().setConvertedToNewFavorites(true);
			}
		}
		return favoritesManager;
	}

	/**
	 * Updates the given tour or poi in all baskets except the "my tracks" and "recent" baskets.
	 * 
	 * @param tourOrPoi
	 */
	public static void updateInFavorites(Context context, DetailedTourOrPoi tourOrPoi) {
		FavoritesManager manager = getManager(context);
		for (FavoriteBasket basket : manager.getAllBaskets()) {
			if (!basket.isOfType(BasketType.MYTRACKS) && !basket.isOfType(BasketType.RECENT)) {
				manager.updateInBasket(basket.getId(), tourOrPoi);
			}
		}
	}

	public static void addPlannedRoute(Context context, DetailedTourOrPoi route) {
		FavoritesManager manager = getManager(context);
		if (!manager.addToMyContent(route)) {
			// cached route exists: overwrite
			manager.updateInBasket(BasketType.MYCONTENT.getId(), route);
		}
		// Store the route also in the APIv1 cache
		OAApiV1.instance(context).cacheDetailedGsonToInternalStorage(route.getId(), route);
	}

	public static NamedItem getBasketsToSelect(Context context, String sourceBasketId) {
		// Choices are told apart by id: the root is 0, each existing basket is -1 and carries its
		// basket id, and the "new list" entry is 1.
		NamedItem result = new NamedItem(0, "root");
		FavoritesManager manager = getManager(context);
		for (FavoriteBasket basket : manager.getVisibleFavoriteBaskets()) {
			String basketId = basket.getId();
			// The source basket is left out so items cannot be copied or moved into the list they
			// came from; RECENT and MYCONTENT are never offered as targets.
			if (!basketId.equals(sourceBasketId) && !basket.isOfType(BasketType.RECENT)
					&& !basket.isOfType(BasketType.MYCONTENT)) {

				result.addChild(new NamedItem(-1, basket.getTitle(), basketId));
			}
		}
		if (AppProperties.canEditFavoriteBaskets()) {
			// show option to create a new list
			result.addChild(new NamedItem(1, context.getString(R.string.Neue_Liste) + " ..."));
		}
		return result;
	}

	public static void copyElements(Context context, List<TourOrPoi> elements, String targetBasketId) {
		FavoritesManager manager = getManager(context);
		manager.addToBasket(elements, targetBasketId);
	}

	public static boolean moveElements(Context context, List<TourOrPoi> elements, String sourceBasketId, String targetBasketId) {
		FavoritesManager manager = getManager(context);
		// Items are added to the target before being removed from the source; the return value
		// reflects only the removal.
		manager.addToBasket(elements, targetBasketId);
		return manager.removeFromBasket(elements, sourceBasketId);
	}

	public static void removeElements(Context context, List<TourOrPoi> elements, String sourceBasketId, IDeleteElementsListener listener) {
		FavoritesManager manager = getManager(context);
		boolean result = manager.removeFromBasket(elements, sourceBasketId);

		// The listener is optional; with null the removal still happens but nothing is reported.
		if (listener != null) {
			if (result)
				listener.onElementsDeleted();
			else
				listener.onDeletionFailed(R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);
		}
	}

	public static void deleteElements(Activity activity, List<TourOrPoi> elements, IDeleteElementsListener listener) {
		// Each element must produce exactly one callback on deletionListener: gpx tracks, routing
		// tours and other types call it directly here, while conditions and tours pass it to
		// CommunityAccess to report their outcome.
		CommunityAccess.IContentDeletionListener deletionListener = createDeletionListener(elements.size(), listener);
		for (TourOrPoi element : elements) {
			// delete content
			if (element.isOfType(DetailedTourOrPoiType.gpxtrack)) {
				OAApiV1.instance(activity).removeFromMyTracks(element.generateFilename());
				deletionListener.onContentDeleted();
			} else if (element.isOfType(DetailedTourOrPoiType.routingTour)) {
				OAApiV1.instance(activity).removeDetailedGsonFromInternalStorage(element.getId());
				deletionListener.onContentDeleted();
			} else if (element.isOfType(DetailedTourOrPoiType.condition))
				CommunityAccess.deleteCondition(element.getId(), activity, deletionListener);
			else if (element.isOfType(DetailedTourOrPoiType.tour))
				CommunityAccess.deleteTour(element, activity, deletionListener);
			else
				deletionListener.onContentDeleted();

			// remove from lists
			FavoritesManager favoritesManager = getManager(activity);
			// The element leaves all baskets right after its deletion is started, without waiting
			// for the deletion outcome.
			favoritesManager.removeFromAllBaskets(element);
		}
	}

	/**
	 * If old version of favorites, then convert it to new baskets: Split up old "merkzettel" favorites: plan own tours will go to "mycontent" and the other favorites to "memo" basket.
	 */
	private static void convertToNewFavorites(Context context, FavoritesManager manager) {
		final Class<?> tag = FavoritesAccess.class;
		List<TourOrPoi> oldFavs = OAApiV1.instance(context).recieveMerkzettelListElements();
		Log.e(tag, "Loaded old favorites 'merkzettel': size = " + oldFavs.size());
		if (oldFavs.size() > 0) {
			// separate plan own routes from other favorites
			List<TourOrPoi> mycontent = new ArrayList<TourOrPoi>();
			// Iterator.remove moves routing tours out of oldFavs during the loop. Example: 5 old
			// items with 2 routing tours give mycontent 2 and leave oldFavs with 3 memo items.
			Iterator<TourOrPoi> iterator = oldFavs.iterator();
			while (iterator.hasNext()) {
				TourOrPoi t = iterator.next();
				if (t.isOfType(DetailedTourOrPoiType.routingTour)) {
					mycontent.add(t);
					iterator.remove();
				}
			}

			Map<String, Set<TourOrPoi>> favorites = new HashMap<String, Set<TourOrPoi>>();
			// content (routing tours)
			String myContentBasketId = BasketType.MYCONTENT.getId();
			// The map was created just above and is still empty, so both baskets are always loaded
			// from the manager first and the old items are added to their stored contents.
			boolean tempAddedMyContent = !favorites.containsKey(myContentBasketId);
			if (tempAddedMyContent)
				favorites.put(myContentBasketId, manager.loadFavorites(myContentBasketId));
			favorites.get(myContentBasketId).addAll(mycontent);
			// memos
			String memoBasketId = BasketType.MEMOS.getId();
			boolean tempAddedMemos = !favorites.containsKey(memoBasketId);
			if (tempAddedMemos)
				favorites.put(memoBasketId, manager.loadFavorites(memoBasketId));
			favorites.get(memoBasketId).addAll(oldFavs);

			// store new types of favorites (separate basket for content)
			if (manager.storeFavorites(myContentBasketId, favorites.get(myContentBasketId))
					&& manager.storeFavorites(memoBasketId, favorites.get(memoBasketId))) {
				// Reached only when both stores succeed; because && short-circuits, the memo
				// basket is stored only after mycontent was stored.
				Log.e(FavoritesAccess.class, "Loaded old favorites: added " + +oldFavs.size() + " to memo and " + mycontent.size() + " to mycontent");

				// remove temporarily added basket so that it has to be reloaded
				// from the manager
				if (tempAddedMemos)
					favorites.remove(memoBasketId);
				if (tempAddedMyContent)
					favorites.remove(myContentBasketId);
			}
		}
	}

	/**
	 * Counts one step per onContentDeleted or onDeletionFailed call. When the sum reaches
	 * toDeleteCount, it reports success if nothing failed and the generic failure message
	 * otherwise. Example: 3 elements, 2 deleted and 1 failed give onDeletionFailed after the third
	 * callback. With an empty list no callback arrives, so resultListener is never called.
	 */
	private static CommunityAccess.IContentDeletionListener createDeletionListener(int toDeleteCount, final IDeleteElementsListener resultListener) {
		return new CommunityAccess.IContentDeletionListener() {

			int mToDeleteCount = toDeleteCount;
			// keep track of no. of deleted elements.
			int mDeletionCount = 0;
			int mFailedDeletionCount = 0;
			final IDeleteElementsListener mResultListener = resultListener;

			@Override
			public void onDeletionFailed(int messageResId) {
				mFailedDeletionCount++;
				checkProgress();
			}

			@Override
			public void onContentDeleted() {
				mDeletionCount++;
				checkProgress();
			}

			/** report progress if all elements have been deleted */
			private void checkProgress() {
				// Uses >= rather than ==, so any callback arriving after the count is reached
				// reports the result again.
				if (mDeletionCount + mFailedDeletionCount >= mToDeleteCount && resultListener != null)
					if (mFailedDeletionCount == 0)
						mResultListener.onElementsDeleted();
					else
						mResultListener.onDeletionFailed(R.string.Der_Vorgang_konnte_nicht_durchgefuehrt_werden_);
			}
		};
	}

	public interface IDeleteElementsListener {
		/** Received after deletion is completed */
		public void onElementsDeleted();

		/** If deletion has failed for at least one element. */
		public void onDeletionFailed(int messageResId);
	}

}
