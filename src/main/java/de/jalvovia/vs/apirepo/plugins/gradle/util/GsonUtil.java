package de.jalvovia.vs.apirepo.plugins.gradle.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.time.Instant;

public class GsonUtil {

    /**
     * Gson cannot reflect into Instant on newer JDKs, so instants are read and written as ISO-8601
     * text, e.g. "2020-01-01T00:00:00Z".
     */
    public static Gson getGsonWithTypeAdapters() {
        return new GsonBuilder()
                .registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (src, type, context) -> new JsonPrimitive(src.toString()))
                .registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (json, type, context) -> Instant.parse(json.getAsString()))
                .create();
    }
}
