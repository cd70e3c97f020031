package de.mirorix.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.mirorix.objects.TourOrPoi;

import java.lang.reflect.Type;

/**
 * Gson (de)serializer for lists of TourOrPoi that keeps the subclasses (comments, geo games,
 * related objects, ...): each serialized object carries the name of its class in the field
 * "_class", which picks the class again when reading. Objects without that field are read as plain
 * TourOrPoi.
 */
public class TourOrPoiGsonAdapter implements JsonSerializer<TourOrPoi>, JsonDeserializer<TourOrPoi> {

    public static final String CLASS_FIELD = "_class";

    // Reads and writes the plain TourOrPoi without coming back to this adapter.
    private static final Gson PLAIN_GSON = new Gson();

    public TourOrPoiGsonAdapter() {
    }

    @Override
    public JsonElement serialize(TourOrPoi src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return null;
        }
        final Class<?> srcClass = src.getClass();
        final JsonElement tree = srcClass == TourOrPoi.class ? PLAIN_GSON.toJsonTree(src, TourOrPoi.class) : context.serialize(src, srcClass);
        if (tree != null && tree.isJsonObject()) {
            tree.getAsJsonObject().addProperty(CLASS_FIELD, srcClass.getName());
        }
        return tree;
    }

    @Override
    public TourOrPoi deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonObject()) {
            throw new JsonParseException("TourOrPoi expected, found " + json);
        }
        final JsonObject object = json.getAsJsonObject();
        final Class<? extends TourOrPoi> targetClass = getTargetClass(object);
        if (targetClass == TourOrPoi.class) {
            return PLAIN_GSON.fromJson(object, TourOrPoi.class);
        }
        return context.deserialize(object, targetClass);
    }

    /**
     * @return the class named in the object if it is a TourOrPoi class, else TourOrPoi
     */
    private static Class<? extends TourOrPoi> getTargetClass(JsonObject object) {
        final JsonElement classElement = object.get(CLASS_FIELD);
        if (classElement != null && classElement.isJsonPrimitive()) {
            try {
                final Class<?> named = Class.forName(classElement.getAsString());
                if (TourOrPoi.class.isAssignableFrom(named)) {
                    return named.asSubclass(TourOrPoi.class);
                }
            } catch (ClassNotFoundException e) {
                // unknown class: read as plain object
            }
        }
        return TourOrPoi.class;
    }
}
