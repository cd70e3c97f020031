package de.mirorix.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.mirorix.adapters.TourOrPoiGsonAdapter;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.FileUtils;
import de.mirorix.utils.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Data provider that keeps each identifier as one JSON document (UTF-8) read and written with
 * Gson. Subclasses only open the streams: {@link InternalFSJsonProvider} (app files),
 * {@link AssetsJsonProvider} (bundled assets), {@link WebJsonProvider} (API requests) and
 * apkexpansion.APKXJsonProvider (expansion file). Gzipped documents are unpacked on reading.
 * <p>
 * A collection is written as a JSON array. On reading, the root may also be an object: then the
 * first array among its properties holds the elements, as in the API's answers. A document that
 * cannot be read as the requested type is reported as an IOException (with the JSON error as its
 * cause), like a missing one.
 */
public abstract class AbstractJsonProvider extends AbstractDataProvider {

    /**
     * Writes the content of one document.
     */
    private interface DocumentContent {
        void write(JsonWriter writer) throws IOException;
    }

    private Gson mGson;

    protected AbstractJsonProvider(Context context, String tag) {
        super(context, tag);
    }

    /**
     * Opens the document of the identifier for reading; throws an IOException (e.g.
     * FileNotFoundException) when there is none.
     */
    protected abstract InputStream openInputStream(String identifier) throws IOException;

    /**
     * Opens the document of the identifier for writing. Read-only providers keep this default,
     * which throws.
     */
    protected OutputStream openOutputStream(String identifier) throws IOException {
        throw new IOException(getTag() + " is read-only");
    }

    /**
     * Called after a write through {@link #openOutputStream(String)} was closed, with whether it
     * completed. The default does nothing.
     */
    protected void finishOutput(String identifier, boolean success) {
    }

    /**
     * The Gson used for all reads and writes. Tours and POIs go through the TourOrPoiGsonAdapter,
     * which keeps their subclass (as OAApiV1's object lists do). NaN and infinite numbers are
     * allowed, so such values in an object do not break a store.
     */
    protected synchronized Gson getGson() {
        if (mGson == null) {
            mGson = new GsonBuilder().registerTypeAdapter(TourOrPoi.class, new TourOrPoiGsonAdapter()).serializeSpecialFloatingPointValues()
                    .create();
        }
        return mGson;
    }

    /**
     * The type an object is written as: TourOrPoi for tours and POIs of any subclass, so the
     * adapter records the subclass; else its own class.
     */
    private static Class<?> writeType(Object object) {
        return object instanceof TourOrPoi ? TourOrPoi.class : object.getClass();
    }

    @Override
    public <T> T loadObject(String identifier, Class<T> type) throws IOException {
        JsonElement root = readDocument(identifier);
        T result;
        try {
            result = deserialize(identifier, root, type);
        } catch (RuntimeException e) {
            throw new IOException(getTag() + ": cannot read " + identifier + " as " + type.getSimpleName(), e);
        }
        if (result == null) {
            throw new IOException(getTag() + ": empty document " + identifier);
        }
        notifyObjectLoaded(identifier, type, result);
        return result;
    }

    @Override
    public <T> void loadCollection(String identifier, Class<T> type, Collection<T> collection) throws IOException {
        JsonElement root = readDocument(identifier);
        JsonArray array = findArray(root);
        if (array == null) {
            throw new IOException(getTag() + ": " + identifier + " holds no array");
        }
        List<T> elements = new ArrayList<T>(array.size());
        for (JsonElement element : array) {
            if (element == null || element.isJsonNull()) {
                continue;
            }
            T item;
            try {
                item = deserialize(identifier, element, type);
            } catch (RuntimeException e) {
                throw new IOException(getTag() + ": cannot read an element of " + identifier + " as " + type.getSimpleName(), e);
            }
            if (item != null) {
                elements.add(item);
            }
        }
        collection.addAll(elements);
        notifyCollectionLoaded(identifier, type, collection);
    }

    @Override
    public <T> void storeObject(String identifier, final T object) throws IOException {
        writeDocument(identifier, new DocumentContent() {
            @Override
            public void write(JsonWriter writer) throws IOException {
                if (object == null) {
                    writer.setSerializeNulls(true);
                    writer.nullValue();
                } else {
                    getGson().toJson(object, writeType(object), writer);
                }
            }
        });
        notifyObjectStored(identifier, object);
    }

    @Override
    public <T> void storeCollection(String identifier, final Collection<T> collection) throws IOException {
        writeDocument(identifier, new DocumentContent() {
            @Override
            public void write(JsonWriter writer) throws IOException {
                writer.beginArray();
                if (collection != null) {
                    for (T element : collection) {
                        if (element != null) {
                            getGson().toJson(element, writeType(element), writer);
                        }
                    }
                }
                writer.endArray();
            }
        });
        notifyCollectionStored(identifier, collection);
    }

    /**
     * Writes one document through {@link #openOutputStream(String)} and reports to
     * {@link #finishOutput(String, boolean)} whether it completed. Gson errors are thrown as
     * IOException.
     */
    private void writeDocument(String identifier, DocumentContent content) throws IOException {
        boolean success = false;
        OutputStream out = openOutputStream(identifier);
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            content.write(writer);
            writer.close();
            success = true;
        } catch (RuntimeException e) {
            throw new IOException(getTag() + ": cannot write " + identifier, e);
        } finally {
            FileUtils.closeQuietly(out);
            finishOutput(identifier, success);
        }
    }

    /**
     * Reads and parses the whole document. Syntax errors are thrown as IOException.
     */
    protected JsonElement readDocument(String identifier) throws IOException {
        InputStream raw = openInputStream(identifier);
        InputStream in;
        try {
            in = unpack(raw);
        } catch (IOException e) {
            FileUtils.closeQuietly(raw);
            throw e;
        }
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.setLenient(true);
            return JsonParser.parseReader(reader);
        } catch (JsonParseException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException(getTag() + ": " + identifier + " is no valid JSON", e);
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    /**
     * Deserialises one element as the requested type, or through the transformation rule that
     * applies to the identifier.
     */
    protected <T> T deserialize(String identifier, JsonElement element, Class<T> type) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        TransformationRules.TransformationRule<?> rule = findTransformationRule(type, identifier);
        if (rule == null) {
            return getGson().fromJson(element, type);
        }
        Object source = getGson().fromJson(element, rule.getTargetClass());
        Object result = rule.apply(source);
        if (result != null && !type.isInstance(result)) {
            throw new IllegalStateException("rule for " + type.getSimpleName() + " gave " + result.getClass().getSimpleName());
        }
        notifyTransformed(identifier, source, result);
        return type.cast(result);
    }

    /**
     * The root if it is an array, else the first array among the root object's properties (one
     * level deep), else null.
     */
    private static JsonArray findArray(JsonElement root) {
        if (root == null || root.isJsonNull()) {
            return null;
        }
        if (root.isJsonArray()) {
            return root.getAsJsonArray();
        }
        if (root.isJsonObject()) {
            JsonObject object = root.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue() != null && entry.getValue().isJsonArray()) {
                    return entry.getValue().getAsJsonArray();
                }
            }
        }
        return null;
    }

    /**
     * Unpacks gzip data, recognised by its magic bytes.
     */
    protected static InputStream unpack(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no stream");
        }
        BufferedInputStream buffered = new BufferedInputStream(in);
        buffered.mark(2);
        int first = buffered.read();
        int second = buffered.read();
        buffered.reset();
        if (first == 0x1f && second == 0x8b) {
            return new GZIPInputStream(buffered);
        }
        return buffered;
    }
}
