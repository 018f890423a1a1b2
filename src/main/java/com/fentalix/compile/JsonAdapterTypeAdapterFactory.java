/*
 * Builds a Gson TypeAdapter for any type whose raw class carries @JsonAdapter, by instantiating
 * the class named in the annotation through the ConstructorConstructor and turning that instance
 * into a TypeAdapter. A type without the annotation gets null from create, which tells Gson to try
 * its other factories. createAdapter does the conversion and then applies the annotation's
 * nullSafe setting.
 */
package com.fentalix.compile;

import com.google.gson.*;
import com.google.gson.reflect.*;
import com.google.gson.internal.*;
import com.google.gson.internal.bind.*;
import com.google.gson.annotations.*;

public final class JsonAdapterTypeAdapterFactory implements TypeAdapterFactory {
    public final ConstructorConstructor constructorConstructor;

    public JsonAdapterTypeAdapterFactory(ConstructorConstructor constructorConstructor) {
        this.constructorConstructor = constructorConstructor;
    }

    @Override
    public TypeAdapter create(Gson gson, TypeToken typeToken) {
        JsonAdapter annotation;
        return (annotation = (JsonAdapter)typeToken.getRawType().getAnnotation(JsonAdapter.class)) == null ? null : this.createAdapter(this.constructorConstructor, gson, typeToken, annotation);
    }

    public TypeAdapter createAdapter(ConstructorConstructor constructorConstructor, Gson gson, TypeToken typeToken, JsonAdapter annotation) {
        Class adapterClass = annotation.value();
        TypeAdapter typeAdapter;
        Object instance;
        // The named class may be a TypeAdapter used as is, a factory asked for this type, or a
        // serializer and/or deserializer wrapped in a TreeTypeAdapter; any other class throws
        // IllegalArgumentException.
        if ((instance = constructorConstructor.get(TypeToken.get(adapterClass)).construct()) instanceof TypeAdapter) {
            typeAdapter = (TypeAdapter)instance;
        } else if (instance instanceof TypeAdapterFactory) {
            // A factory may return null for this type, and that null is passed back unchanged.
            typeAdapter = ((TypeAdapterFactory)instance).create(gson, typeToken);
        } else {
            boolean isSerializer;
            if ((isSerializer = instance instanceof JsonSerializer) || instance instanceof JsonDeserializer) {
                // An instance implementing both interfaces supplies both halves; one implementing
                // only JsonSerializer leaves the deserializer null, and the reverse case leaves
                // the serializer null.
                typeAdapter = new TreeTypeAdapter(isSerializer ? (JsonSerializer)instance : null, instance instanceof JsonDeserializer ? (JsonDeserializer)instance : null, gson, typeToken, null);
            } else {
                throw new IllegalArgumentException("Invalid attempt to bind an instance of " + instance.getClass().getName() + " as a @JsonAdapter for " + $Gson$Types.typeToString(typeToken.getType()) + ". @JsonAdapter value must be a TypeAdapter, TypeAdapterFactory, JsonSerializer or JsonDeserializer.");
            }
        }

        // The null check keeps a null from a factory as the result instead of calling nullSafe on
        // it.
        if (typeAdapter != null && annotation.nullSafe()) {
            typeAdapter = typeAdapter.nullSafe();
        }
        return typeAdapter;
    }
}
