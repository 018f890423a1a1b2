/*
 * Gson adapter that writes a Date as text in the US default date-time style and reads it back by
 * trying several DateFormat patterns, then ISO 8601. FACTORY supplies it for the exact Date type
 * only. Reading and writing share one format list, and both paths run under the instance lock
 * because DateFormat objects keep mutable state while parsing and formatting.
 */
package com.fentalix.compile;

import com.google.gson.internal.PreJava9DateFormatProvider;
import com.google.gson.internal.bind.util.ISO8601Utils;

import com.google.gson.*;
import com.google.gson.reflect.*;
import com.google.gson.stream.*;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Type adapter for {@link Date}.
 */
public final class DateTypeAdapter extends TypeAdapter<Date> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Raw types are compared with ==, so Date subclasses such as java.sql.Timestamp get
            // null, and Gson moves on to its other factories.
            return typeToken.getRawType() == Date.class ? (TypeAdapter<T>) new DateTypeAdapter() : null;
        }
    };

    /**
     * Tried in insertion order: the US style first, then the JVM default locale if it differs from
     * US, then, on Java 9 or later, the US pattern from PreJava9DateFormatProvider.
     */
    public final List<DateFormat> formats = new ArrayList<DateFormat>();

    public DateTypeAdapter() {
        formats.add(DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US));
        if (!Locale.getDefault().equals(Locale.US)) {
            formats.add(DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT));
        }
        if (JavaVersion.isAtLeastJava9()) {
            formats.add(PreJava9DateFormatProvider.getUsDateTimeFormat(DateFormat.DEFAULT, DateFormat.DEFAULT));
        }
    }

    /**
     * Returns the date using {@link DateFormat#parse(String)}. If the date is
     * formatted in an incompatible format, an ISO 8601 format is tried and an exception is thrown
     * only if both attempts fail.
     */
    private synchronized Date parseDate(String s) {
        for (DateFormat dateFormat : formats) {
            try {
                return dateFormat.parse(s);
            } catch (ParseException ignored) {
            }
        }
        try {
            // Reached only when every DateFormat fails; an ISO failure is rethrown as
            // JsonSyntaxException carrying the input text.
            return ISO8601Utils.parse(s, new ParsePosition(0));
        } catch (ParseException e) {
            throw new JsonSyntaxException(s, e);
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return parseDate(in.nextString());
    }

    @Override
    public synchronized void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        // Always formats with the first entry, the US pattern, which is also the first one
        // parseDate tries.
        String dateFormatAsString = formats.get(0).format(value);
        out.value(dateFormatAsString);
    }
}
