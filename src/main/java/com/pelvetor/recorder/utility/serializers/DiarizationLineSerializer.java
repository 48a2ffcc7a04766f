/*
 * Converts each Transcription.Line to and from a compact three-element JSON array of start, end
 * and speaker instead of a field-named object; JSON.buildGson registers it for that type.
 */
package com.pelvetor.recorder.utility.serializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvetor.recorder.model.Transcription;

import java.lang.reflect.Type;

class DiarizationLineSerializer
        implements JsonDeserializer<Transcription.Line>, JsonSerializer<Transcription.Line> {
    public Transcription.Line deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                           throws JsonParseException {
        // Any malformed input, such as a non-array or an array with fewer than three elements, is
        // printed and rethrown as JsonParseException.
        try {
            JsonArray arr = json.getAsJsonArray();
            long start = arr.get(0).getAsLong();
            long end = arr.get(1).getAsLong();
            int speaker = arr.get(2).getAsInt();
            return new Transcription.Line(start, end, speaker);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new JsonParseException(ex);
        }
    }

    public JsonElement serialize(Transcription.Line obj, Type typeOfT, JsonSerializationContext context) {
        // The element order must match deserialize, so Line(1500, 3200, 2) becomes [1500,3200,2].
        JsonArray array = new JsonArray();
        array.add(obj.start);
        array.add(obj.end);
        array.add(obj.speaker);
        return array;
    }
}
