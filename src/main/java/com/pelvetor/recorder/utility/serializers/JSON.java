/*
 * Builds Gson instances that share one set of adapters (UUIDs, diarization lines as arrays, dates
 * as epoch milliseconds, collections) and wraps them in string, JsonObject and file helpers. Calls
 * without exclusion strategies reuse one lazily created default instance, while calls with
 * strategies build a new instance each time. load and store pair up for file persistence: store
 * writes UTF-8 JSON or deletes the file for a null object, and load falls back to a
 * caller-supplied default on any failure.
 */
package com.pelvetor.recorder.utility.serializers;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.utility.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;

public class JSON {
    /**
     * Volatile so that the double-checked locking in getDefaultGson publishes a fully built
     * instance to other threads.
     */
    private static volatile Gson sDefault;

    /**
     * A null array, as passed for the default instance, leaves Gson with no exclusion strategies.
     */
    private static Gson buildGson(ExclusionStrategy[] strategy) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(UUID.class, new UUIDSerializer());
        builder.registerTypeAdapter(Transcription.Line.class, new DiarizationLineSerializer());
        builder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                try {
                    // A Date becomes its getTime() value, so a date one second after the epoch is
                    // written as 1000.
                    return src == null ? null : new JsonPrimitive(src.getTime());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    throw new JsonParseException(ex);
                }
            }
        });

        // Dates are stored as milliseconds since the epoch.
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement elem, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                try {
                    return elem == null ? null : new Date(elem.getAsLong());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    throw new JsonParseException(ex);
                }
            }
        });

        builder.registerTypeHierarchyAdapter(Collection.class, new CollectionAdapter());
        if (strategy != null) {
            builder.setExclusionStrategies(strategy);
        }

        return builder.create();
    }

    public static Gson makeGson(ExclusionStrategy... strategy) {
        return buildGson(strategy);
    }

    public static Gson getDefaultGson() {
        if (sDefault != null) {
            return sDefault;
        }

        synchronized (JSON.class) {
            // Checked again under the lock because another thread may have built the instance
            // while this one waited.
            if (sDefault != null) {
                return sDefault;
            }

            sDefault = buildGson(null);
            return sDefault;
        }
    }

    public static <T> T fromJSON(String json, Type type) throws JsonSyntaxException {
        Gson gson = getDefaultGson();
        return gson.fromJson(json, type);
    }

    public static <T> String toJSON(T object, ExclusionStrategy... strategy) throws JSONException {
        // Strategies change which fields are written, so they cannot use the shared default, and
        // each such call pays for a fresh build.
        Gson gson = strategy.length == 0 ? getDefaultGson() : buildGson(strategy);
        return gson.toJson(object);
    }

    public static <OUT> OUT fromJson(JsonObject responseData, Class<OUT> responseClass) {
        Gson gson = getDefaultGson();

        return gson.fromJson(responseData, responseClass);
    }

    public static <T> T load(File file, Type assumedType, T defaultValue, String logTag) {
        T result;
        // A missing file, a read or parse error, or JSON that parses to null all yield
        // defaultValue; errors are logged under logTag.
        if (file.exists()) {
            try {
                String json = Files.toString(file, Charsets.UTF_8);
                result = JSON.fromJSON(json, assumedType);
                if (result != null) {
                    return result;
                }
            }
            catch (Exception e) {
                Logger.log(logTag, e);
            }
        }

        return defaultValue;
    }

    public static <T> boolean store(T obj, File file, String logTag) {
        boolean stored = false;
        if (obj == null) {
            /**
             * Delete the old file and return true if it was succesfully deleted or if it didn't
             * exist in the first place.
             */
            stored = !(file.exists()) || file.delete();
        }
        else {
            try {
                String json = JSON.toJSON(obj);
                // Returns true only when the write finished; IO and JSON errors are logged and
                // reported as false.
                Files.write(json, file, Charsets.UTF_8);
                stored = true;
            }
            catch (IOException | JSONException e) {
                Logger.log(logTag, e);
            }
        }
        return stored;
    }
}
