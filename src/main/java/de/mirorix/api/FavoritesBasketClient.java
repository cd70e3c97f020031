/*
 * Client for the basket content provider. Queries turn cursor rows into FavoriteBasket objects and
 * skip rows whose sync_state is "deleted". Writes put the operation into the URI path (basket id,
 * then add or remove, then comma-joined content ids) and set a sync_state value. Successful writes
 * call notifyChange. The observer registered in the constructor receives changes to any URI under
 * the provider, and while a user is logged in it starts a local-to-web basket sync.
 */
package de.mirorix.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import de.mirorix.community.UserData;
import de.mirorix.objects.BasketType;
import de.mirorix.sync.Contract;
import de.mirorix.sync.Synchronizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FavoritesBasketClient {
	private ContentResolver mContentResolver;

	public FavoritesBasketClient(Context context) {
		mContentResolver = context.getContentResolver();

		// observe basket changes
		Uri changeUri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider");
		ContentObserver resultObserver = new BasketContentObserver();
		// notifyForDescendants is true, so changes posted to the /basket/... sub-URIs written
		// below also reach this observer.
		mContentResolver.registerContentObserver(changeUri, true, resultObserver);
	}

	public List<FavoriteBasket> getAllBaskets() {
		Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket");
		Cursor cursor = mContentResolver.query(uri, Contract.Basket.PROJECTION, null, null, "alphabetic");
		return extractBasketsFromCursor(cursor);
	}

	public List<FavoriteBasket> getCustomBaskets() {
		Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket");
		Cursor cursor = mContentResolver.query(uri, Contract.Basket.PROJECTION, "custom_types", null,
				"alphabetic");
		return extractBasketsFromCursor(cursor);
	}

	public List<FavoriteBasket> getBasketsFromTypes(List<BasketType> basketTypes) {
		// Builds one selection argument per basket type id, in list order, for the "types = ?"
		// selection.
		String[] types = new String[basketTypes.size()];
		for (int i = 0; i < basketTypes.size(); i++)
			types[i] = basketTypes.get(i).getId();

		Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket");
		Cursor cursor = mContentResolver.query(uri, Contract.Basket.PROJECTION, "types = ?", types, "alphabetic");
		return extractBasketsFromCursor(cursor);
	}

	public FavoriteBasket getBasket(String basketId) {
		Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket/" + basketId);
		Cursor cursor = mContentResolver.query(uri, Contract.Basket.PROJECTION, null, null, null);

		List<FavoriteBasket> baskets = extractBasketsFromCursor(cursor);
		// Returns null when the provider has no row for the id or the row is marked deleted.
		return baskets.size() > 0 ? baskets.get(0) : null;
	}

	public FavoriteBasket addCustomBasket(String title) {
		FavoriteBasket basket = null;

		// Null or blank titles create nothing and return null; a valid title is stored untrimmed.
		if (title != null && title.trim().length() != 0) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("sync_state", "new");

			Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket");
			// The new row starts with sync_state "new" and is read back through the URI the insert
			// returns, to get its local id.
			Uri resultUri = mContentResolver.insert(uri, values);
			notifyChange(resultUri);

			Cursor cursor = mContentResolver.query(resultUri, Contract.Basket.PROJECTION, null, null, null);
			List<FavoriteBasket> newBaskets = extractBasketsFromCursor(cursor);
			basket = newBaskets.size() > 0 ? newBaskets.get(0) : null;
		}
		return basket;
	}

	public boolean renameBasket(String basketId, String newTitle) {
		boolean result = false;
		// Only custom basket ids can be renamed; built-in types return false without touching the
		// provider.
		if (BasketType.isCustom(basketId)) {
			Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket/" + basketId);

			ContentValues values = new ContentValues();
			values.put("title", newTitle);
			values.put("sync_state", "modified");

			if (mContentResolver.update(uri, values, null, null) > 0) {
				notifyChange(uri);
				result = true;
			}
		}

		return result;
	}

	public boolean deleteCustomBasket(String basketId) {
		boolean result = false;
		if (BasketType.isCustom(basketId)) {
			Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket/" + basketId);

			ContentValues values = new ContentValues();
			// Marks the basket as deleted instead of removing the row; extractBasketsFromCursor
			// then hides it from every query in this class.
			values.put("sync_state", "deleted");

			if (mContentResolver.update(uri, values, null, null) > 0) {
				notifyChange(uri);
				result = true;
			}
		}

		return result;
	}

	public boolean clearSynchronizedBaskets() {
		boolean result = false;
		// clear local baskets synchronized with the user account
		Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket");
		// Returns true only when the provider removed at least one row.
		if (mContentResolver.delete(uri, "synchronized", null) > 0) {
			notifyChange(uri);
			result = true;
		}
		return result;
	}

	public boolean addToBasket(String basketId, Set<String> contentIds) {
		// The set is joined with commas into the URI path, for example {"a","b"} becomes
		// .../add/a,b; the order follows the set's iteration order.
		return addToBasket(basketId, TextUtils.join(",", contentIds));
	}

	public boolean addToBasket(String basketId, String contentIds) {
		boolean result = false;
		Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket/" + basketId + "/add/"
				+ contentIds);

		ContentValues values = new ContentValues();
		// Baskets that BasketType.allowSync rejects are marked "immutable" instead of "modified".
		values.put("sync_state", BasketType.allowSync(basketId) ? "modified" : "immutable");
		if (mContentResolver.update(uri, values, null, null) > 0) {
			notifyChange(uri);
			result = true;
		}
		return result;
	}

	public boolean removeFromBasket(String basketId, Set<String> contentIds) {
		return removeFromBasket(basketId, TextUtils.join(",", contentIds));
	}

	public boolean removeFromBasket(String basketId, String contentIds) {
		ContentValues values = new ContentValues();
		// Unlike addToBasket, removal always marks the basket "modified", whatever allowSync says.
		values.put("sync_state", "modified");

		Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket/" + basketId + "/remove/"
				+ contentIds);
		boolean success = mContentResolver.update(uri, values, null, null) > 0;
		if (success)
			notifyChange(uri);
		return success;
	}

	public void clearContent(String basketId) {
		ContentValues values = new ContentValues();
		values.put("sync_state", "modified");
		// The remove path has no content ids here, so the whole basket is cleared. This method
		// calls no notifyChange and ignores the update count.
		Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket/" + basketId + "/remove");
		mContentResolver.update(uri, values, null, null);
	}

	private List<FavoriteBasket> extractBasketsFromCursor(Cursor cursor) {
		List<FavoriteBasket> baskets = new ArrayList<FavoriteBasket>();

		if (cursor != null && cursor.moveToFirst()) {
			do {
				// basket data
				String localId = cursor.getString(cursor.getColumnIndexOrThrow("local_id"));
				String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				String contentIds = cursor.getString(cursor.getColumnIndexOrThrow("content_ids"));
				String syncState = cursor.getString(cursor.getColumnIndexOrThrow("sync_state"));

				// Soft-deleted rows are skipped, so callers never see baskets that
				// deleteCustomBasket has marked.
				if (!syncState.equals("deleted")) {
					FavoriteBasket basket = new FavoriteBasket(localId);
					basket.setTitle(title);
					basket.setContentIds(contentIds);
					baskets.add(basket);
				}
			} while (cursor.moveToNext());
		}
		// The cursor is closed whether or not it had rows.
		if (cursor != null)
			cursor.close();

		return baskets;
	}

	private void notifyChange(Uri uri) {
		// The third argument asks for a network sync only while a user is logged in.
		mContentResolver.notifyChange(uri, null, UserData.userLoggedIn());
	}

	private class BasketContentObserver extends ContentObserver {

		public BasketContentObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Passes a null URI, so both overloads share the same sync decision.
			this.onChange(selfChange, null);
		}

		/**
		 * changeUri is not used, so any change under the provider starts a full local-to-web
		 * basket sync whenever a user is logged in.
		 */
		@Override
		public void onChange(boolean selfChange, Uri changeUri) {
			// push local basket changes to the web when a user is logged in
			if (UserData.userLoggedIn())
				Synchronizer.syncBaskets(Synchronizer.SyncMode.LOCAL_TO_WEB);
		}
	}
}
