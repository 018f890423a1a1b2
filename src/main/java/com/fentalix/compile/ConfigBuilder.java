package com.fentalix.compile;

import com.google.gson.internal.sql.SqlTypesSupport;
import com.google.gson.reflect.TypeToken;

import com.google.gson.*;
import com.google.gson.internal.bind.*;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for {@link JsonEngine} instances that need a configuration other than the default.
 */
public final class ConfigBuilder {
  /**
   * Never mutated in place: each exclusion setter installs a clone or a new excluder. An engine
   * built earlier, or the engine this builder was copied from, therefore keeps its own settings.
   */
  public FieldClassExcluder options = FieldClassExcluder.DEFAULT;

  public LongSerializationPolicy longSerializationPolicy = LongSerializationPolicy.DEFAULT;

  public FieldNamingStrategy strategy = FieldNamingPolicy.IDENTITY;

  /**
   * Holds only instance factories, keyed by type. A second registration for the same type replaces
   * the first.
   */
  public final Map<Type, Object> typeAdapters = new HashMap<Type, Object>();

  /**
   * Kept in registration order. create() reverses a copy so that later registrations come ahead of
   * earlier ones.
   */
  public final List<TypeAdapterFactory> factories = new ArrayList<TypeAdapterFactory>();

  /**
   * Serializer and deserializer registrations for a type hierarchy. create() places these after
   * every entry of factories.
   */
  public final List<TypeAdapterFactory> hierarchyFactories = new ArrayList<TypeAdapterFactory>();

  public String datePattern;
  public boolean serializeNulls = false;
  public int dateStyle = DateFormat.DEFAULT;
  public int timeStyle = DateFormat.DEFAULT;
  public boolean complexMapKeys = false;
  public boolean serializeSpecialFloatingPointValues = false;
  public boolean escapeHtmlChars = true;
  public boolean prettyPrinting = false;
  public boolean generateNonExecutableGson = false;
  public boolean lenient = false;

  /**
   * Creates a builder with the default settings.
   */
  public ConfigBuilder() {
  }

  /**
   * Creates a builder that starts from the settings of an existing engine.
   */
  public ConfigBuilder(Gson gson) {
    // Gson makes only these of its settings public; the others keep this builder's defaults.
    this.strategy = gson.fieldNamingStrategy();
    this.serializeNulls = gson.serializeNulls();
    this.escapeHtmlChars = gson.htmlSafe();
  }

  /**
   * Sets the version used by the excluder.
   */
  public ConfigBuilder setVersion(double version) {
    // Cloning before the change leaves unchanged any excluder already shared with created engines.
    FieldClassExcluder excluder = options.clone();
    excluder.version = version;
    options = excluder;
    return this;
  }

  /**
   * Sets the modifiers of the fields that are excluded.
   */
  public ConfigBuilder setModifiers(int... modifiers) {
    options = options.withModifiers(modifiers);
    return this;
  }

  /**
   * Excludes all fields that are not explicitly exposed.
   */
  public ConfigBuilder enableExposeOnly() {
    FieldClassExcluder excluder = options.clone();
    excluder.requireExpose = true;
    options = excluder;
    return this;
  }

  public ConfigBuilder generateNonExecutableJson() {
    this.generateNonExecutableGson = true;
    return this;
  }

  /**
   * Serializes {@code null} fields and array elements instead of omitting them.
   */
  public ConfigBuilder serializeNulls() {
    this.serializeNulls = true;
    return this;
  }

  /**
   * Enables the serialization of complex map keys.
   */
  public ConfigBuilder enableComplexMapKeys() {
    this.complexMapKeys = true;
    return this;
  }

  /**
   * Excludes inner classes during serialization.
   */
  public ConfigBuilder disableInnerClassSerialization() {
    FieldClassExcluder excluder = options.clone();
    excluder.serializeInnerClasses = false;
    options = excluder;
    return this;
  }

  /**
   * Disables HTML escaping of characters like {@code <}, {@code >} etc.
   */
  public ConfigBuilder disableHtmlEscaping() {
    this.escapeHtmlChars = false;
    return this;
  }

  /**
   * Sets the pattern used for dates. A {@code null} or blank pattern falls back to the
   * date and time styles.
   *
   * @param datePattern the pattern that dates will be serialized/deserialized to/from
   */
  public ConfigBuilder setDatePattern(String datePattern) {
    this.datePattern = datePattern;
    return this;
  }

  /**
   * Sets the date style and clears the date pattern.
   */
  public ConfigBuilder setDateStyle(int style) {
    this.dateStyle = style;
    // Clearing the pattern matters because addDateFactories prefers a non-blank pattern over the
    // styles. The styles only apply when both date and time style differ from DateFormat.DEFAULT,
    // so this call alone adds no date adapters while the time style is still DEFAULT.
    this.datePattern = null;
    return this;
  }

  /**
   * Sets the date and time styles and clears the date pattern.
   */
  public ConfigBuilder setDateTimeStyle(int dateStyle, int timeStyle) {
    this.dateStyle = dateStyle;
    this.timeStyle = timeStyle;
    this.datePattern = null;
    return this;
  }

  /**
   * Registers a serializer, deserializer, instance factory or adapter for {@code type}.
   *
   * @throws IllegalArgumentException if {@code typeAdapter} is none of the supported kinds
   */
  public ConfigBuilder registerTypeAdapter(Type type, Object typeAdapter) {
    // One object may implement several accepted interfaces. It is then registered once for each
    // matching kind; for example, an object that is both an instance factory and an adapter lands
    // in typeAdapters and in factories.
    boolean isSerializer = typeAdapter instanceof JsonSerializer;
    if (!isSerializer && !(typeAdapter instanceof ValueDeserializer)
        && !(typeAdapter instanceof InstanceCreator) && !(typeAdapter instanceof TypeAdapter)) {
      throw new IllegalArgumentException();
    }
    if (typeAdapter instanceof InstanceCreator) {
      typeAdapters.put(type, (InstanceCreator) typeAdapter);
    }
    // A serializer and a deserializer in the same object still produce a single tree factory.
    if (isSerializer || typeAdapter instanceof ValueDeserializer) {
      TypeToken typeHandle = TypeToken.get(type);
      factories.add(TreeTypeAdapter.newFactory(typeHandle, typeAdapter));
    }
    if (typeAdapter instanceof TypeAdapter) {
      factories.add(TypeAdapters.newFactory(TypeToken.get(type), (TypeAdapter) typeAdapter));
    }
    return this;
  }

  /**
   * Registers a type adapter factory for this configuration.
   */
  public ConfigBuilder registerTypeFactory(TypeAdapterFactory adapterFactory) {
    factories.add(adapterFactory);
    return this;
  }

  /**
   * Registers a serializer, deserializer or adapter for {@code baseType} and its subtypes.
   *
   * @throws IllegalArgumentException if {@code typeAdapter} is none of the supported kinds
   */
  public ConfigBuilder registerTypeHierarchyAdapter(Class baseType, Object typeAdapter) {
    // Instance factories are rejected here; only serializers, deserializers and adapters apply to
    // a hierarchy.
    boolean isSerializer = typeAdapter instanceof JsonSerializer;
    if (!isSerializer && !(typeAdapter instanceof ValueDeserializer) && !(typeAdapter instanceof TypeAdapter)) {
      throw new IllegalArgumentException();
    }
    if (typeAdapter instanceof ValueDeserializer || isSerializer) {
      hierarchyFactories.add(TreeTypeAdapter.newTypeHierarchyFactory(baseType, typeAdapter));
    }
    if (typeAdapter instanceof TypeAdapter) {
      factories.add(TypeAdapters.newTypeHierarchyFactory(baseType, (TypeAdapter) typeAdapter));
    }
    return this;
  }

  /**
   * Sets the strategy used to name an object's fields during serialization
   * and deserialization.
   */
  public ConfigBuilder setFieldNamingStrategy(FieldNamingStrategy fieldNamingStrategy) {
    this.strategy = fieldNamingStrategy;
    return this;
  }

  /**
   * Sets the policy used to name an object's fields during serialization
   * and deserialization.
   */
  public ConfigBuilder setFieldNamingPolicy(FieldNamingPolicy namingStrategy) {
    this.strategy = namingStrategy;
    return this;
  }

  /**
   * Applies a set of exclusion strategies during both serialization and deserialization.
   */
  public ConfigBuilder addExclusionStrategies(ClassMatcher... strategies) {
    // Each strategy yields a new excluder, and an empty array leaves the options unchanged. The
    // two flags select serialization and deserialization.
    for (ClassMatcher matcher : strategies) {
      options = options.withExclusionStrategy(matcher, true, true);
    }
    return this;
  }

  /**
   * Applies an exclusion strategy during serialization only.
   */
  public ConfigBuilder addSerializationExclusionStrategy(ClassMatcher strategy) {
    options = options.withExclusionStrategy(strategy, true, false);
    return this;
  }

  /**
   * Applies an exclusion strategy during deserialization only.
   */
  public ConfigBuilder addDeserializationExclusionStrategy(ClassMatcher strategy) {
    options = options.withExclusionStrategy(strategy, false, true);
    return this;
  }

  /**
   * Allows special floating point values ({@code NaN}, {@code Infinity},
   * {@code -Infinity}) to be serialized.
   */
  public ConfigBuilder enableSpecialFloats() {
    this.serializeSpecialFloatingPointValues = true;
    return this;
  }

  /**
   * Enables pretty printed output.
   */
  public ConfigBuilder enablePrettyPrinting() {
    this.prettyPrinting = true;
    return this;
  }

  /**
   * Enables lenient mode.
   */
  public ConfigBuilder setLenient() {
    this.lenient = true;
    return this;
  }

  public ConfigBuilder setLongSerializationPolicy(LongSerializationPolicy serializationPolicy) {
    this.longSerializationPolicy = serializationPolicy;
    return this;
  }

  /**
   * Creates a {@link Gson} from the current configuration. This does not change
   * this builder, so it can be called multiple times.
   */
  public Gson create() {
    // The extra capacity leaves room for the three date factories that addDateFactories may
    // append.
    List<TypeAdapterFactory> factories = new ArrayList<TypeAdapterFactory>(this.factories.size() + this.hierarchyFactories.size() + 3);
    factories.addAll(this.factories);
    // Resulting order: user factories newest first, then hierarchy factories newest first, then
    // any date factories.
    Collections.reverse(factories);

    List<TypeAdapterFactory> hierarchyFactories = new ArrayList<TypeAdapterFactory>(this.hierarchyFactories);
    Collections.reverse(hierarchyFactories);
    factories.addAll(hierarchyFactories);

    // Appends nothing unless a non-blank pattern or two non-default styles are set.
    addDateFactories(datePattern, dateStyle, timeStyle, factories);

    // Gson's constructor is not public: the engine is built through GsonBuilder
    GsonBuilder builder = new GsonBuilder().setFieldNamingStrategy(strategy).setLongSerializationPolicy(longSerializationPolicy);
    if (serializeNulls) {
      builder.serializeNulls();
    }
    if (complexMapKeys) {
      builder.enableComplexMapKeySerialization();
    }
    if (generateNonExecutableGson) {
      builder.generateNonExecutableJson();
    }
    if (!escapeHtmlChars) {
      builder.disableHtmlEscaping();
    }
    if (prettyPrinting) {
      builder.setPrettyPrinting();
    }
    if (lenient) {
      builder.setLenient();
    }
    if (serializeSpecialFloatingPointValues) {
      builder.serializeSpecialFloatingPointValues();
    }
    for (Map.Entry<Type, Object> entry : typeAdapters.entrySet()) {
      builder.registerTypeAdapter(entry.getKey(), entry.getValue());
    }
    // GsonBuilder reverses its factories, so they go in last first; the excluder comes ahead of them.
    for (int i = factories.size() - 1; i >= 0; i--) {
      builder.registerTypeAdapterFactory(factories.get(i));
    }
    builder.registerTypeAdapterFactory(options);
    return builder.create();
  }

  public final void addDateFactories(String datePattern, int dateStyle, int timeStyle,
      List<TypeAdapterFactory> factories) {
    TypeAdapterFactory dateTypeAdapter;
    TypeAdapterFactory timestampTypeAdapter;
    TypeAdapterFactory sqlDateTypeAdapter;
    // A pattern wins over the styles, and a blank pattern such as "   " counts as unset. Example:
    // a null pattern, dateStyle SHORT and timeStyle DEFAULT return without adding any adapter.
    if (datePattern != null && !"".equals(datePattern.trim())) {
      dateTypeAdapter = DefaultDateTypeAdapter.DateType.DATE.createAdapterFactory(datePattern);
      timestampTypeAdapter = SqlTypesSupport.TIMESTAMP_DATE_TYPE.createAdapterFactory(datePattern);
      sqlDateTypeAdapter = SqlTypesSupport.DATE_DATE_TYPE.createAdapterFactory(datePattern);
    } else if (dateStyle != DateFormat.DEFAULT && timeStyle != DateFormat.DEFAULT) {
      dateTypeAdapter = DefaultDateTypeAdapter.DateType.DATE.createAdapterFactory(dateStyle, timeStyle);
      timestampTypeAdapter = SqlTypesSupport.TIMESTAMP_DATE_TYPE.createAdapterFactory(dateStyle, timeStyle);
      sqlDateTypeAdapter = SqlTypesSupport.DATE_DATE_TYPE.createAdapterFactory(dateStyle, timeStyle);
    } else {
      // Returning here leaves the list exactly as it was.
      return;
    }

    // Register adapters for Date, Timestamp and java.sql.Date
    factories.add(dateTypeAdapter);
    factories.add(timestampTypeAdapter);
    factories.add(sqlDateTypeAdapter);
  }
}
