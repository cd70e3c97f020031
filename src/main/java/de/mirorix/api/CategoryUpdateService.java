/*
 * Runs as an IntentService, so intents are handled one at a time on a worker thread. For each
 * intent the receiver first gets STARTED with all ids. Each non-null category id then gets exactly
 * one result: CATEGORY_UPDATED, NO_UPDATE_NEEDED or FAILED. FINISHED comes last. The ids, tree
 * type name, id suffix and receiver travel as intent extras built by generateIntent.
 */
package de.mirorix.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.mirorix.objects.TourOrPoi;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Set;

/**
 * Background service that refreshes the cached object lists of categories from the web (through
 * OAApiV1: changed objects since the last update, deleted ones dropped) and reports each category's
 * result to the {@link CategoryUpdateResultReceiver} given in the intent.
 */
public class CategoryUpdateService extends IntentService {

    /**
     * These keys are private, so callers have to build their intents with generateIntent.
     */
    private static final String EXTRA_CATEGORY_IDS = "categoryIds";
    private static final String EXTRA_TREE_TYPE = "treeType";
    private static final String EXTRA_ID_SUFFIX = "idSuffix";
    private static final String EXTRA_RECEIVER = "resultReceiver";

    public CategoryUpdateService() {
        super("CategoryUpdateService");
    }

    /**
     * The intent that updates the given categories of the tree type. The suffix is appended to the
     * category id in the cache file names (e.g. "-14" for conditions of two weeks).
     */
    public static Intent generateIntent(Context context, String[] categoryIds, TreeType treeType, String idSuffix, CategoryUpdateResultReceiver receiver) {
        Intent intent = new Intent(context, CategoryUpdateService.class);
        intent.putExtra(EXTRA_CATEGORY_IDS, categoryIds);
        // The tree type travels as its enum name and is parsed back with valueOf in
        // onHandleIntent.
        intent.putExtra(EXTRA_TREE_TYPE, treeType != null ? treeType.name() : null);
        intent.putExtra(EXTRA_ID_SUFFIX, idSuffix != null ? idSuffix : "");
        intent.putExtra(EXTRA_RECEIVER, receiver);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String[] categoryIds = intent.getStringArrayExtra(EXTRA_CATEGORY_IDS);
        final String treeTypeName = intent.getStringExtra(EXTRA_TREE_TYPE);
        final String idSuffix = intent.getStringExtra(EXTRA_ID_SUFFIX) != null ? intent.getStringExtra(EXTRA_ID_SUFFIX) : "";
        // The receiver may be null; send then does nothing, but the updates still run.
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        // If either extra is missing, the service only logs, and no result at all is sent, not
        // even STARTED.
        if (categoryIds == null || treeTypeName == null) {
            Log.e(getClass(), "no categories or tree type to update");
            return;
        }
        // valueOf throws for a name that is not a TreeType constant, and this call is outside the
        // per-category try.
        final TreeType treeType = TreeType.valueOf(treeTypeName);

        send(receiver, CategoryUpdateResultReceiver.RESULT_UPDATE_STARTED, categoryIds, null, null);

        OAApiV1 api = OAApiV1.instance(this);
        for (final String categoryId : categoryIds) {
            if (categoryId == null) {
                continue;
            }
            // A one-element array is used because the anonymous listener can only capture
            // effectively final locals, but it still needs to set this flag.
            final boolean[] updated = new boolean[] { false };
            try {
                api.updateCategoryOids(categoryId, treeType, false, new OAApiV1.UpdateListener() {
                    @Override
                    public void onUpdateStarted(String[] catIDArray) {
                    }

                    @Override
                    public void onUpdateFinished(String[] catIDArray) {
                    }

                    @Override
                    public void onNoCategoryUpdateNeeded(String catID) {
                    }

                    @Override
                    public void onCategoryUpdateDone(String catID, Set<TourOrPoi> updateElements) {
                        updated[0] = true;
                        send(receiver, CategoryUpdateResultReceiver.RESULT_CATEGORY_UPDATED, categoryIds, categoryId, updateElements);
                    }

                    @Override
                    public void onCategoryUpdateFailed(String packageName) {
                    }
                }, idSuffix);

                // The flag is read right after updateCategoryOids returns, so only a done callback
                // made during that call counts. For example, a category whose listener gets only
                // onCategoryUpdateFailed is reported as NO_UPDATE_NEEDED here.
                if (!updated[0]) {
                    send(receiver, CategoryUpdateResultReceiver.RESULT_NO_UPDATE_NEEDED, categoryIds, categoryId, null);
                }
            } catch (RuntimeException e) {
                Log.e(getClass(), "update of category " + categoryId + " failed: " + e);
                send(receiver, CategoryUpdateResultReceiver.RESULT_UPDATE_FAILED, categoryIds, categoryId, null);
            }
        }

        // FINISHED is sent even when some categories failed.
        send(receiver, CategoryUpdateResultReceiver.RESULT_UPDATE_FINISHED, categoryIds, null, null);
    }

    private static void send(ResultReceiver receiver, int resultCode, String[] categoryIds, String categoryId, Set<TourOrPoi> elements) {
        if (receiver == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putStringArray(CategoryUpdateResultReceiver.EXTRA_CATEGORY_IDS, categoryIds);
        data.putString(CategoryUpdateResultReceiver.EXTRA_CATEGORY_ID, categoryId);
        // The set is copied into an ArrayList because a Bundle stores parcelable lists; with null
        // elements the key is left out, and the receiver then builds an empty set.
        if (elements != null) {
            data.putParcelableArrayList(CategoryUpdateResultReceiver.EXTRA_ELEMENTS, new ArrayList<TourOrPoi>(elements));
        }
        receiver.send(resultCode, data);
    }
}
