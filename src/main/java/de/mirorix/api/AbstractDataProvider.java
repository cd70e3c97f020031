package de.mirorix.api;

import android.content.Context;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of a pluggable store of objects and collections, each kept under a string identifier (e.g.
 * "fav-default" or a category tree key). A provider has a tag by which it is found in an
 * {@link ArrayedDataProvider}, optional transformation rules applied to what it reads, and
 * listeners told about each load and store. Loads throw an IOException when the identifier is not
 * found.
 */
public abstract class AbstractDataProvider {

    private final Context mContext;
    private final String mTag;
    private final List<IDataProviderListener> mListeners = new CopyOnWriteArrayList<IDataProviderListener>();
    private final List<TransformationRules.ITransformListener> mTransformListeners = new CopyOnWriteArrayList<TransformationRules.ITransformListener>();
    private final TransformationRules mTransformationRules = new TransformationRules();
    private volatile boolean mTransformationEnabled = false;

    protected AbstractDataProvider(Context context, String tag) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Reads the object stored under the identifier.
     */
    public abstract <T> T loadObject(String identifier, Class<T> type) throws IOException;

    /**
     * Reads the collection stored under the identifier and adds its elements to the given one.
     */
    public abstract <T> void loadCollection(String identifier, Class<T> type, Collection<T> collection) throws IOException;

    public abstract <T> void storeObject(String identifier, T object) throws IOException;

    public abstract <T> void storeCollection(String identifier, Collection<T> collection) throws IOException;

    // ---------------------------------------------------------------------------------------
    // transformation rules
    // ---------------------------------------------------------------------------------------

    /**
     * Rules are only applied while transformation is enabled.
     */
    public void setTransformationEnabled(boolean enabled) {
        mTransformationEnabled = enabled;
    }

    public boolean isTransformationEnabled() {
        return mTransformationEnabled;
    }

    /**
     * Adds a rule for objects requested as the given type.
     */
    public <T> void addTransformationRule(Class<T> requestedType, TransformationRules.TransformationRule<?> rule) {
        mTransformationRules.addRule(requestedType, rule);
    }

    /**
     * The rule to apply when the type is requested under the identifier, or null when none applies
     * or transformation is disabled.
     */
    protected TransformationRules.TransformationRule<?> findTransformationRule(Class<?> requestedType, String identifier) {
        if (!mTransformationEnabled) {
            return null;
        }
        return mTransformationRules.findRule(requestedType, identifier);
    }

    public void registerTransformListener(TransformationRules.ITransformListener listener) {
        if (listener != null && !mTransformListeners.contains(listener)) {
            mTransformListeners.add(listener);
        }
    }

    public void unregisterTransformListener(TransformationRules.ITransformListener listener) {
        mTransformListeners.remove(listener);
    }

    protected void notifyTransformed(String identifier, Object source, Object result) {
        for (TransformationRules.ITransformListener listener : mTransformListeners) {
            listener.objectTransformed(mTag, identifier, source, result);
        }
    }

    // ---------------------------------------------------------------------------------------
    // data provider listeners
    // ---------------------------------------------------------------------------------------

    public void registerDataProviderListener(IDataProviderListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterDataProviderListener(IDataProviderListener listener) {
        mListeners.remove(listener);
    }

    protected List<IDataProviderListener> getDataProviderListeners() {
        return mListeners;
    }

    protected <T> void notifyObjectLoaded(String identifier, Class<T> type, T object) {
        for (IDataProviderListener listener : mListeners) {
            listener.objectLoaded(mTag, identifier, typeName(type, object), object);
        }
    }

    protected <T> void notifyObjectStored(String identifier, T object) {
        for (IDataProviderListener listener : mListeners) {
            listener.objectStored(mTag, identifier, typeName(null, object), object);
        }
    }

    protected <T> void notifyCollectionLoaded(String identifier, Class<T> type, Collection<T> collection) {
        for (IDataProviderListener listener : mListeners) {
            listener.collectionLoaded(mTag, identifier, typeName(type, null), collection);
        }
    }

    protected <T> void notifyCollectionStored(String identifier, Collection<T> collection) {
        Object first = (collection != null && !collection.isEmpty()) ? collection.iterator().next() : null;
        for (IDataProviderListener listener : mListeners) {
            listener.collectionStored(mTag, identifier, typeName(null, first), collection);
        }
    }

    private static String typeName(Class<?> type, Object object) {
        if (type != null) {
            return type.getName();
        }
        return object != null ? object.getClass().getName() : "null";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mTag + "]";
    }
}
