/*
 * Gson adapter that writes java.sql.Time values as 12-hour strings with an AM/PM marker and parses
 * them back; FACTORY hands it out only for the Time type.
 */
package com.fentalix.compile;

import com.google.gson.*;
import com.google.gson.reflect.*;
import com.google.gson.stream.*;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeTypeAdapter extends TypeAdapter<Time> {
   /**
    * Matching is by exact raw type, so subclasses of Time are not covered; returning null lets
    * Gson try its other factories.
    */
   public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
      public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
         return (TypeAdapter<T>)(typeToken.getRawType() == Time.class ? new TimeTypeAdapter() : null);
      }
   };
   /**
    * SimpleDateFormat keeps mutable state, hence the synchronized read and write; "02:30:15 PM"
    * parses to 14:30:15 on the epoch day in the default time zone.
    */
   public final DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a");

   public TimeTypeAdapter() {
   }

   public synchronized Time read(JsonReader reader) throws IOException {
      if (reader.peek() == JsonToken.NULL) {
         reader.nextNull();
         return null;
      } else {
         String json = reader.nextString();

         try {
            Date date = this.dateFormat.parse(json);
            return new Time(date.getTime());
         } catch (ParseException e) {
            // A string that does not fit the pattern surfaces as a JsonIOException wrapping the
            // ParseException.
            throw new JsonIOException(e);
         }
      }
   }

   @Override
   public synchronized void write(JsonWriter writer, Time value) throws IOException {
      // A null Time is written as JSON null.
      String timeString = value == null ? null : this.dateFormat.format(value);
      writer.value(timeString);
   }
}
