/*
 * Passes update progress from a background service on to listeners: the sender calls send with a
 * result code and a Bundle, and onReceiveResult runs on the Handler's thread. It reads the
 * category ids from the Bundle and hands them to every registered listener, with the owner first,
 * through the callback that matches the code. The listeners are kept in a copy-on-write list, so
 * listeners added or removed during dispatch only take part in later results.
 */
package de.mirorix.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the results of the {@link CategoryUpdateService} on the thread of its Handler and hands
 * them to the owning task and to the registered {@link OAApiV1.UpdateListener}s.
 */
public class CategoryUpdateResultReceiver extends ResultReceiver {

    /**
     * These codes have to match the ones the sender passes to send; any other value reaches the
     * default branch and no listener is called.
     */
    public static final int RESULT_UPDATE_STARTED = 1;
    public static final int RESULT_UPDATE_FINISHED = 2;
    public static final int RESULT_CATEGORY_UPDATED = 3;
    public static final int RESULT_NO_UPDATE_NEEDED = 4;
    public static final int RESULT_UPDATE_FAILED = 5;

    public static final String EXTRA_CATEGORY_IDS = "categoryIds";
    public static final String EXTRA_CATEGORY_ID = "categoryId";
    public static final String EXTRA_ELEMENTS = "elements";

    /**
     * onReceiveResult iterates over a snapshot of this list, so a listener that removes itself
     * inside a callback still receives the result currently being dispatched.
     */
    private final List<OAApiV1.UpdateListener> mListeners = new CopyOnWriteArrayList<OAApiV1.UpdateListener>();

    /**
     * The owner (e.g. the ElementLoaderTask) is the first listener.
     */
    public CategoryUpdateResultReceiver(Handler handler, OAApiV1.UpdateListener owner) {
        super(handler);
        if (owner != null) {
            mListeners.add(owner);
        }
    }

    /**
     * A listener is added only once.
     */
    public void addUpdateListener(OAApiV1.UpdateListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeUpdateListener(OAApiV1.UpdateListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A null Bundle is replaced by an empty one, so every extra reads as null and listeners
        // get null ids instead of the method throwing.
        Bundle data = resultData != null ? resultData : new Bundle();
        String[] categoryIds = data.getStringArray(EXTRA_CATEGORY_IDS);
        String categoryId = data.getString(EXTRA_CATEGORY_ID);

        for (OAApiV1.UpdateListener listener : mListeners) {
            switch (resultCode) {
            case RESULT_UPDATE_STARTED:
                listener.onUpdateStarted(categoryIds);
                break;
            case RESULT_UPDATE_FINISHED:
                listener.onUpdateFinished(categoryIds);
                break;
            case RESULT_CATEGORY_UPDATED:
                // Each listener gets its own set, since listeners filter it in place.
                listener.onCategoryUpdateDone(categoryId, readElements(data));
                break;
            case RESULT_NO_UPDATE_NEEDED:
                listener.onNoCategoryUpdateNeeded(categoryId);
                break;
            case RESULT_UPDATE_FAILED:
                listener.onCategoryUpdateFailed(categoryId);
                break;
            default:
                break;
            }
        }
    }

    private static Set<TourOrPoi> readElements(Bundle data) {
        Set<TourOrPoi> elements = new HashSet<TourOrPoi>();
        // The class loader is set before reading so the parcelled TourOrPoi objects can be rebuilt
        // from the Bundle.
        data.setClassLoader(TourOrPoi.class.getClassLoader());
        ArrayList<TourOrPoi> list = data.getParcelableArrayList(EXTRA_ELEMENTS);
        // A result without the elements extra gives an empty set, never null.
        if (list != null) {
            elements.addAll(list);
        }
        return elements;
    }
}
