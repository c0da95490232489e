package com.draverio.doctorapp.helper;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/** Deserializes empty JSON strings as null. */
public final class EmptyStringAsNullTypeAdapter implements JsonDeserializer<Object> {

    /**
     * Reads the other values. It holds no registration of this adapter, so a value of a type this
     * adapter is registered for does not come back here.
     */
    private static final Gson GSON = new Gson();

    @Override
    public Object deserialize(final JsonElement json, final Type typeOfT,
                                      final JsonDeserializationContext context) throws JsonParseException {
        // Only an empty string primitive becomes null; " ", numbers, objects and arrays are not
        // affected.
        if (json.isJsonPrimitive()) {
            final JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isString() && primitive.getAsString().isEmpty()) {
                return null;
            }
        }
        // Everything else is deserialized normally as typeOfT.
        return GSON.fromJson(json, typeOfT);
    }
}
