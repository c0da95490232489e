package com.draverio.doctorapp.helper;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/** Deserializes empty JSON strings as null. */
public final class EmptyStringAsNullTypeAdapter implements JsonDeserializer<Object> {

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
        return context.deserialize(json, typeOfT);
    }
}
