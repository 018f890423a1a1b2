/*
 * Contract for reading one JSON value from a JsonReader as the given Type.
 */
package com.fentalix.compile;

import com.google.gson.*;
import com.google.gson.stream.*;

import java.lang.reflect.Type;

public interface ValueDeserializer {

    Object deserialize(JsonReader in, Type type) throws JsonParseException;

}
