/*
 * Builds Gson adapters for Map types and returns null for every other raw type so that Gson keeps
 * searching. create resolves the key and value types, gives boolean keys a string-based adapter,
 * and obtains a map constructor from constructorConstructor. The inner MapTypeAdapter reads either
 * a JSON object, whose names become keys, or an array of [key, value] pairs. On write, it emits an
 * object with String.valueOf keys when complexMapKeySerialization is off. Otherwise it converts
 * every key to a tree first and switches to the pair-array form if any key is an array or object.
 */
package com.fentalix.compile;

import com.google.gson.*;
import com.google.gson.reflect.*;
import com.google.gson.stream.*;
import com.google.gson.internal.*;
import com.google.gson.internal.bind.*;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class MapTypeAdapterFactory implements TypeAdapterFactory {
    public final ConstructorConstructor constructorConstructor;
    /**
     * Read by the inner adapter's write; the adapter is a non-static inner class so that it can
     * see this flag.
     */
    public final boolean complexMapKeySerialization;

    public MapTypeAdapterFactory(ConstructorConstructor constructorConstructor, boolean complexMapKeySerialization){
        this.constructorConstructor = constructorConstructor;
        this.complexMapKeySerialization = complexMapKeySerialization;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        Type type = typeToken.getType();
        Class<? super T> rawType = typeToken.getRawType();
        if(!Map.class.isAssignableFrom(rawType)){
            return null;
        }

        // Resolves K and V against the declared type; for example, Map<String, List<Integer>>
        // yields String and List<Integer>.
        Type[] keyAndValueTypes = $Gson$Types.getMapKeyAndValueTypes(type, $Gson$Types.getRawType(type));
        TypeAdapter keyAdapter = getTypeAdapter(gson, keyAndValueTypes[0]);
        TypeAdapter valueAdapter = gson.getAdapter(TypeToken.get(keyAndValueTypes[1]));
        // Adapts the ObjectConstructor to ValueProvider; each read calls it to get a new, empty
        // map.
        ValueProvider constructor = constructorConstructor.get(typeToken)::construct;
        TypeAdapter result = new MapTypeAdapter(gson, keyAndValueTypes[0], keyAdapter, keyAndValueTypes[1], valueAdapter, constructor);
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final TypeAdapter<?> getTypeAdapter(Gson context, Type type){
        // Boolean keys use BOOLEAN_AS_STRING because object names are strings, so a name such as
        // "true" must be parsed back from text.
        return (type == boolean.class || type == Boolean.class) ? TypeAdapters.BOOLEAN_AS_STRING : context.getAdapter(TypeToken.get(type));
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    public final class MapTypeAdapter extends TypeAdapter<Map> {
        public final TypeAdapter keyAdapter;
        public final TypeAdapter valueAdapter;
        public final ValueProvider mapConstructor;

        public MapTypeAdapter(Gson context, Type keyType, TypeAdapter keyAdapter,
                              Type valueType, TypeAdapter valueAdapter, ValueProvider mapConstructor) {
            // The wrappers switch to the runtime type's adapter on write; for example, a value
            // declared as Object that holds an Integer is written with the Integer adapter.
            this.keyAdapter = new TypeAdapterRuntimeTypeWrapper(context, keyAdapter, keyType);
            this.valueAdapter = new TypeAdapterRuntimeTypeWrapper(context, valueAdapter, valueType);
            this.mapConstructor = mapConstructor;
        }

        @Override
        public Map read(JsonReader in) throws IOException {
            JsonToken peek = in.peek();
            if(peek == JsonToken.NULL){
                in.nextNull();
                return null;
            }
            // The map is created only after the null check, so a JSON null returns null without
            // constructing anything.
            Map map = (Map)mapConstructor.get();
            // Matches the shape that write emits for complex keys, such as [[k1,v1],[k2,v2]].
            if(peek == JsonToken.BEGIN_ARRAY){
                in.beginArray();
                while(in.hasNext()){
                    in.beginArray();//entry array
                    Object key = keyAdapter.read(in);
                    Object value = valueAdapter.read(in);
                    // A key that repeats with a non-null earlier value throws instead of silently
                    // overwriting that value.
                    if(map.put(key, value) != null){
                        throw new JsonIOException("duplicate key: " + key);
                    }
                    in.endArray();
                }
                in.endArray();


            }else{
                in.beginObject();
                while(in.hasNext()){
                    // Makes the next property name readable as a value, so the key adapter can
                    // parse it; for example, the name "42" read by an Integer adapter gives 42.
                    JsonReaderInternalAccess.INSTANCE.promoteNameToValue(in);
                    Object key = keyAdapter.read(in);
                    Object value = valueAdapter.read(in);
                    if(map.put(key, value) != null){
                        throw new JsonIOException("duplicate key: " + key);
                    }
                }
                in.endObject();
            }

            return map;
        }

        @Override
        public void write(JsonWriter out, Map map) throws IOException {
            if (map == null) {
                out.nullValue();
                return;
            }

            if (!complexMapKeySerialization) {
                out.beginObject();
                for (Iterator<Entry<?, ?>> i = map.entrySet().iterator(); i.hasNext();) {
                    Entry<?, ?> entry = i.next();
                    // String.valueOf turns a null key into "null" and any other key into its
                    // toString result.
                    out.name(String.valueOf(entry.getKey()));
                    valueAdapter.write(out, entry.getValue());
                }
                out.endObject();
                return;
            }

            boolean hasComplexKeys = false;
            // Keys and values are kept in parallel lists by index because the output form can be
            // chosen only after every key has been converted.
            List<JsonElement> keys = new ArrayList<JsonElement>(map.size());
            List<Object> values = new ArrayList<Object>(map.size());
            for (Iterator<Entry<?, ?>> i = map.entrySet().iterator(); i.hasNext();) {
                Entry<?, ?> entry = i.next();
                JsonElement keyElement = keyAdapter.toJsonTree(entry.getKey());
                keys.add(keyElement);
                values.add(entry.getValue());
                // A single array or object key switches the whole map to the pair-array form.
                hasComplexKeys |= keyElement.isJsonArray() || keyElement.isJsonObject();
            }

            if (hasComplexKeys) {
                out.beginArray();
                for (int i = 0, size = keys.size(); i < size; i++) {
                    out.beginArray(); // entry array
                    JsonElement keyElement = keys.get(i);
                    TypeAdapters.JSON_ELEMENT.write(out, keyElement);
                    valueAdapter.write(out, values.get(i));
                    out.endArray();
                }
                out.endArray();
            } else {
                out.beginObject();
                for (int i = 0, size = keys.size(); i < size; i++) {
                    JsonElement keyElement = keys.get(i);
                    // Every key here is a primitive or null, so it can serve as an object name.
                    out.name(keyToString(keyElement));
                    valueAdapter.write(out, values.get(i));
                }
                out.endObject();
            }
        }

        // Numbers go through String.valueOf, so 1.5 becomes "1.5", and a JSON null key becomes
        // "null". The AssertionError branches are unreachable because this method is called only
        // when hasComplexKeys is false, which rules out arrays and objects.
        public final String keyToString(JsonElement keyElement) {
            if (keyElement.isJsonPrimitive()) {
                JsonPrimitive primitive = keyElement.getAsJsonPrimitive();
                if (primitive.isNumber()) {
                    return String.valueOf(primitive.getAsNumber());
                } else if (primitive.isBoolean()) {
                    return Boolean.toString(primitive.getAsBoolean());
                } else if (primitive.isString()) {
                    return primitive.getAsString();
                } else {
                    throw new AssertionError();
                }
            } else if (keyElement.isJsonNull()) {
                return "null";
            } else {
                throw new AssertionError();
            }
        }
    }
}
