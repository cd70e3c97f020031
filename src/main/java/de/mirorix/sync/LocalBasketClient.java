package de.mirorix.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.mirorix.objects.WebBasket;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a CRUD functionality for local baskets
 * 
 */
public class LocalBasketClient {

  // Retrieved from the passed context for content provider access
  private ContentResolver mContentResolver;

  /**
   * The resolver is taken once from the passed context and reused for every call.
   */
  public LocalBasketClient(Context context) {
    mContentResolver = context.getContentResolver();
  }

  /**
   * Add new local basket into the local database
   * 
   * @param basket web basket which is to add in local database
   * @return new added local basket
   */
  public LocalBasket addBasket(WebBasket basket) {
    LocalBasket newBasket = null;
    // A null basket returns null and never touches the provider.
    if (basket != null) {
      ContentValues values = new ContentValues();
      values.put("title", basket.getTitle());
      values.put("web_id", basket.getId());
      values.put("content_ids", basket.getContentIdsString());
      // A basket taken from a WebBasket is always stored as "synchronized".
      values.put("sync_state", "synchronized");

      Uri resultUri =
          mContentResolver.insert(
              Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket"),
              values);
      // The row is read back through the uri from insert, so the returned basket carries fields
      // set by the provider, such as local_id.
      Cursor cursor =
          mContentResolver.query(resultUri, Contract.Basket.PROJECTION, null, null, null);
      List<LocalBasket> newBaskets = extractBasketsFromCursor(cursor);
      // No matching row gives null rather than an exception.
      newBasket = newBaskets.size() > 0 ? newBaskets.get(0) : null;
    }

    return newBasket;
  }


  /**
   * Update local basket fields based on fields of passed local basket.
   * 
   * @param localBasket local basket, for which the fields should be synchronized
   * @return updated local basket
   */
  public LocalBasket updateBasket(LocalBasket localBasket) {
    LocalBasket basket = null;
    if (localBasket != null) {
      ContentValues values = new ContentValues();
      values.put("title", localBasket.getTitle());
      values.put("web_id", localBasket.getWebId());
      values.put("content_ids", localBasket.getContentIdsString());
      // Every update also resets sync_state to "synchronized", whatever the row held before.
      values.put("sync_state", "synchronized");

      // The row is addressed by appending the local id to the basket uri, e.g. ".../basket/7".
      Uri uri =
          Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket/"
              + localBasket.getLocalId());
      mContentResolver.update(uri, values, null, null);
      Cursor cursor = mContentResolver.query(uri, Contract.Basket.PROJECTION, null, null, null);
      List<LocalBasket> newBaskets = extractBasketsFromCursor(cursor);
      basket = newBaskets.size() > 0 ? newBaskets.get(0) : null;
    }
    return basket;
  }

  /**
   * Deletes local basket via its id
   * 
   * @param basketId id of the basket to delete
   * @return true if at least one entry was deleted
   */
  public boolean deleteBasket(String basketId) {
    Uri uri =
        Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket/" + basketId);
    // True only when the provider reports at least one deleted row, so an unknown id gives false.
    return mContentResolver.delete(uri, null, null) > 0;
  }

  /**
   * Delete all local baskets.
   * 
   * @return success of delete
   */
  public boolean deleteAllBaskets() {
    Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket");
    // An already empty table also gives false.
    return mContentResolver.delete(uri, null, null) > 0;
  }

  /*************************************************************************************************
   * Methods to query certain attributes of db values
   ************************************************************************************************/

  /**
   * Get all locally stored baskets which represent custom poi baskets.
   * 
   * @return custom poi baskets
   */
  public List<LocalBasket> getCustomBaskets() {
    Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket");
    // The selection "custom_types" and sort order "alphabetic" are handed to the provider as they
    // are, with no selection arguments.
    Cursor cursor = mContentResolver.query(uri, Contract.Basket.PROJECTION, "custom_types",
                                           null, "alphabetic");
    return extractBasketsFromCursor(cursor);
  }

  /**
   * Get local baskets which are synchronizable.
   * 
   * @return list of syncable baskets
   */
  public List<LocalBasket> getSyncableBaskets() {
    Uri uri = Uri.parse("content://de.mirorix.alpregio.Limes.basketcontentprovider/basket");
    Cursor cursor =
        mContentResolver.query(uri, Contract.Basket.PROJECTION, "synchronized", null,
                               "alphabetic");
    return extractBasketsFromCursor(cursor);
  }


  /*************************************************************************************************
   * Privates
   ************************************************************************************************/

  /**
   * Extract local baskets from passed cursor
   * 
   * @param cursor origin cursor of local baskets
   * @return list of local baskets
   */
  private List<LocalBasket> extractBasketsFromCursor(Cursor cursor) {
    List<LocalBasket> baskets = new ArrayList<LocalBasket>();

    // A null or empty cursor yields an empty list, never null.
    if (cursor != null && cursor.moveToFirst()) {
      do {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so
        // Contract.Basket.PROJECTION must contain all seven columns read here.
        String localId =
            cursor.getString(cursor.getColumnIndexOrThrow(
                "local_id"));
        String webId = cursor.getString(cursor.getColumnIndexOrThrow("web_id"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));

        String contentIdsSplitted =
            cursor.getString(cursor.getColumnIndexOrThrow("content_ids"));
        String newContentIdsSplitted =
            cursor.getString(cursor.getColumnIndexOrThrow("new_content_ids"));
        String removedContentIdsSplitted =
            cursor.getString(cursor.getColumnIndexOrThrow("removed_content_ids"));

        String syncState =
            cursor.getString(cursor.getColumnIndexOrThrow("sync_state"));

        // Create local basket object and add it to the output list
        LocalBasket localBasket = new LocalBasket();
        localBasket.setLocalId(localId);
        localBasket.setWebId(webId);
        localBasket.setTitle(title);
        // Stored ids are applied first, then the added ids, then the removed ids last.
        localBasket.addContentIds(contentIdsSplitted);
        localBasket.addNewContentIds(newContentIdsSplitted);
        localBasket.removeContentIds(removedContentIdsSplitted);
        localBasket.setSyncState(syncState);

        baskets.add(localBasket);
      } while (cursor.moveToNext());
    }
    // The cursor is closed here, so callers must not reuse it after this call.
    if (cursor != null) {
      cursor.close();
    }

    return baskets;
  }
}
