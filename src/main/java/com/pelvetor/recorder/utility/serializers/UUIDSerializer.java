/*
 * Gson adapter that writes a UUID as its string form and parses that string back.
 */
package com.pelvetor.recorder.utility.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

/**
 * A UUID is stored as its string form.
 */
class UUIDSerializer implements JsonSerializer<UUID>, JsonDeserializer<UUID> {

    public JsonElement serialize(UUID src, Type typeOfSrc, JsonSerializationContext context) {
        // UUID.toString gives the hyphenated 36-character form that fromString reads back.
        return new JsonPrimitive(src.toString());
    }

    public UUID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            // Any failure, whether a malformed string or an element without a string value, is
            // rethrown as JsonParseException, so Gson reports it as a parse error.
            return UUID.fromString(json.getAsString());
        }
        catch (Exception ex) {
            throw new JsonParseException(ex);
        }
    }
}
