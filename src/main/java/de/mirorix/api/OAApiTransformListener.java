package de.mirorix.api;

import android.content.Context;

import de.mirorix.utils.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Listens to the web provider's transformations (e.g. WebTourOrPoi into DetailedTourOrPoi) and
 * keeps the latest converted result of each identifier in a small in-memory cache, so the converted
 * object can be looked up again without a new request.
 */
public class OAApiTransformListener implements TransformationRules.ITransformListener {

    /** How many identifiers are remembered; the least recently used one is dropped first. */
    private static final int MAX_CACHED = 50;

    private final Map<String, Object> mLastResults = new LinkedHashMap<String, Object>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > MAX_CACHED;
        }
    };

    private int mTransformedCount = 0;

    public OAApiTransformListener(Context context) {
        Log.init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    @Override
    public synchronized void objectTransformed(String providerTag, String identifier, Object source, Object result) {
        mTransformedCount++;
        if (identifier != null && result != null) {
            mLastResults.put(identifier, result);
        }
        Log.d(getClass(), "transformed " + (source != null ? source.getClass().getSimpleName() : "null") + " of " + identifier + " with "
                + providerTag + " into " + (result != null ? result.getClass().getSimpleName() : "null"));
    }

    /**
     * The last object converted for the identifier (for a collection: its last element), or null.
     */
    public synchronized Object getLastTransformed(String identifier) {
        return mLastResults.get(identifier);
    }

    /**
     * Number of objects converted since this listener was created.
     */
    public synchronized int getTransformedCount() {
        return mTransformedCount;
    }

    public synchronized void clear() {
        mLastResults.clear();
    }
}
