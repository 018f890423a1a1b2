/*
 * Gson adapter that converts java.sql.Date to and from strings in the pattern "MMM d, yyyy". JSON
 * null maps to Java null in both directions. FACTORY gives Gson a new adapter for that one type
 * and declines all others.
 */
package com.fentalix.compile;

import com.google.gson.*;
import com.google.gson.reflect.*;
import com.google.gson.stream.*;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class SqlDateTypeAdapter extends TypeAdapter<java.sql.Date> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // The match is on the exact raw class, so subclasses get no adapter here. Returning
            // null lets Gson try its other factories.
            return typeToken.getRawType() == java.sql.Date.class
                    ? (TypeAdapter<T>) new SqlDateTypeAdapter() : null;
        }
    };

    /**
     * SimpleDateFormat is not thread-safe, which is why read and write synchronize on the adapter
     * instance. It uses the JVM's default locale and time zone for month names and parsing.
     */
    public final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

    public SqlDateTypeAdapter() {
    }

    @Override
    public synchronized java.sql.Date read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        try {
            java.util.Date utilDate = dateFormat.parse(reader.nextString());
            // The pattern has no time fields, so the result is midnight of that day in the default
            // time zone. An unparseable string becomes JsonIOException wrapping the
            // ParseException.
            return new java.sql.Date(utilDate.getTime());
        } catch (ParseException e) {
            throw new JsonIOException(e);
        }
    }

    @Override
    public synchronized void write(JsonWriter writer, java.sql.Date value) throws IOException {
        // A null date writes a JSON null. Otherwise it writes the formatted string that read
        // expects.
        writer.value(value == null ? null : dateFormat.format(value));
    }
}
