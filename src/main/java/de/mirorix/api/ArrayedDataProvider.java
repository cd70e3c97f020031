package de.mirorix.api;

import android.content.Context;

import com.google.gson.JsonParseException;

import de.mirorix.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A chain of data providers. A read tries the read providers in the order they were added and
 * returns the first result; a provider that fails (missing document, IO or JSON error) passes on
 * to the next one. A write goes to every write provider. Listeners registered here are registered
 * on every member provider, so they hear which provider served a request.
 */
public class ArrayedDataProvider extends AbstractDataProvider {

    public static final String TAG = "ArrayedProvider";

    /**
     * One read from one provider; a null result passes on to the next provider.
     */
    private interface Read<R> {
        R from(AbstractDataProvider provider) throws IOException;
    }

    /**
     * One write to one provider.
     */
    private interface Write {
        void to(AbstractDataProvider provider) throws IOException;
    }

    private final List<AbstractDataProvider> mReadProviders = new CopyOnWriteArrayList<AbstractDataProvider>();
    private final List<AbstractDataProvider> mWriteProviders = new CopyOnWriteArrayList<AbstractDataProvider>();

    public ArrayedDataProvider(Context context) {
        super(context, TAG);
    }

    public ArrayedDataProvider addReadProviders(AbstractDataProvider... providers) {
        addProviders(mReadProviders, providers);
        return this;
    }

    public ArrayedDataProvider addWriteProviders(AbstractDataProvider... providers) {
        addProviders(mWriteProviders, providers);
        return this;
    }

    /**
     * The first read provider with the tag, or null.
     */
    public AbstractDataProvider getReadProviderByTag(String tag) {
        return findByTag(mReadProviders, tag);
    }

    /**
     * The first write provider with the tag, or null.
     */
    public AbstractDataProvider getWriteProviderByTag(String tag) {
        return findByTag(mWriteProviders, tag);
    }

    @Override
    public void registerDataProviderListener(IDataProviderListener listener) {
        super.registerDataProviderListener(listener);
        for (AbstractDataProvider provider : getAllProviders()) {
            provider.registerDataProviderListener(listener);
        }
    }

    @Override
    public void unregisterDataProviderListener(IDataProviderListener listener) {
        super.unregisterDataProviderListener(listener);
        for (AbstractDataProvider provider : getAllProviders()) {
            provider.unregisterDataProviderListener(listener);
        }
    }

    @Override
    public <T> T loadObject(String identifier, Class<T> type) throws IOException {
        return loadObject(identifier, type, null);
    }

    /**
     * Returns the object of the first read provider (not blocked by the options) that has it.
     * Throws the last provider's error, or a FileNotFoundException, when none has it.
     */
    public <T> T loadObject(final String identifier, final Class<T> type, ArrayedDataProviderOptions options) throws IOException {
        return readFirst(identifier, options, new Read<T>() {
            @Override
            public T from(AbstractDataProvider provider) throws IOException {
                return provider.loadObject(identifier, type);
            }
        });
    }

    @Override
    public <T> void loadCollection(String identifier, Class<T> type, Collection<T> collection) throws IOException {
        loadCollection(identifier, type, collection, null);
    }

    /**
     * Adds the collection of the first read provider (not blocked by the options) that has the
     * identifier. Nothing is added when none has it, and the last error is thrown.
     */
    public <T> void loadCollection(final String identifier, final Class<T> type, Collection<T> collection, ArrayedDataProviderOptions options) throws IOException {
        collection.addAll(readFirst(identifier, options, new Read<List<T>>() {
            @Override
            public List<T> from(AbstractDataProvider provider) throws IOException {
                List<T> elements = new ArrayList<T>();
                provider.loadCollection(identifier, type, elements);
                return elements;
            }
        }));
    }

    /**
     * Writes to every write provider; the first error is thrown after all were tried.
     */
    @Override
    public <T> void storeObject(final String identifier, final T object) throws IOException {
        writeToAll(new Write() {
            @Override
            public void to(AbstractDataProvider provider) throws IOException {
                provider.storeObject(identifier, object);
            }
        });
    }

    /**
     * Writes to every write provider; the first error is thrown after all were tried.
     */
    @Override
    public <T> void storeCollection(final String identifier, final Collection<T> collection) throws IOException {
        writeToAll(new Write() {
            @Override
            public void to(AbstractDataProvider provider) throws IOException {
                provider.storeCollection(identifier, collection);
            }
        });
    }

    /**
     * The result of the first read provider (not blocked by the options) that has one. Throws the
     * last provider's error, or a FileNotFoundException, when none has it.
     */
    private <R> R readFirst(String identifier, ArrayedDataProviderOptions options, Read<R> read) throws IOException {
        Exception lastError = null;
        for (AbstractDataProvider provider : mReadProviders) {
            if (isBlocked(provider, options)) {
                continue;
            }
            try {
                R result = read.from(provider);
                if (result != null) {
                    return result;
                }
            } catch (IOException e) {
                lastError = e;
                Log.d(getClass(), provider.getTag() + " has no " + identifier + ": " + e.getMessage());
            } catch (JsonParseException e) {
                lastError = e;
                Log.e(getClass(), provider.getTag() + " could not parse " + identifier + ": " + e.getMessage());
            }
        }
        throw notFound(identifier, lastError);
    }

    /**
     * Writes to every write provider; the first error is thrown after all were tried.
     */
    private void writeToAll(Write write) throws IOException {
        IOException firstError = null;
        for (AbstractDataProvider provider : mWriteProviders) {
            try {
                write.to(provider);
            } catch (IOException e) {
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }
    }

    private void addProviders(List<AbstractDataProvider> list, AbstractDataProvider[] providers) {
        for (AbstractDataProvider provider : providers) {
            if (provider != null) {
                list.add(provider);
                registerListenersOn(provider);
            }
        }
    }

    /**
     * The read providers, then the write providers.
     */
    private List<AbstractDataProvider> getAllProviders() {
        List<AbstractDataProvider> providers = new ArrayList<AbstractDataProvider>(mReadProviders);
        providers.addAll(mWriteProviders);
        return providers;
    }

    private void registerListenersOn(AbstractDataProvider provider) {
        for (IDataProviderListener listener : getDataProviderListeners()) {
            provider.registerDataProviderListener(listener);
        }
    }

    private static boolean isBlocked(AbstractDataProvider provider, ArrayedDataProviderOptions options) {
        return options != null && options.isReadProviderBlocked(provider.getTag());
    }

    private static AbstractDataProvider findByTag(List<AbstractDataProvider> providers, String tag) {
        for (AbstractDataProvider provider : providers) {
            if (provider.getTag().equals(tag)) {
                return provider;
            }
        }
        return null;
    }

    private static IOException notFound(String identifier, Exception lastError) {
        if (lastError instanceof IOException) {
            return (IOException) lastError;
        }
        FileNotFoundException e = new FileNotFoundException(TAG + ": no provider has " + identifier);
        if (lastError != null) {
            e.initCause(lastError);
        }
        return e;
    }
}
