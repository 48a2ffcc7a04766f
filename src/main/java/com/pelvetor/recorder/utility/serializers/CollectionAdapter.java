package com.pelvetor.recorder.utility.serializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Writes an empty collection as null, so the field is left out and reading keeps the field's
 * initial value. Reading is Gson's own.
 */
class CollectionAdapter implements JsonSerializer<Collection<?>> {

    public JsonElement serialize(Collection<?> src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null || src.isEmpty())
            return null;
        JsonArray array = new JsonArray();
        for (Object e : src)
            array.add(context.serialize(e));
        return array;
    }
}
