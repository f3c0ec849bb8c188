package com.torneno.core.expr.bind;

import com.torneno.core.API;
import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.DefaultEvalPathSegmentEncoder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalPathSegmentEncoder;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.PerEvaluationEvaluationMetrics;
import com.torneno.core.expr.bind.serialization.DedupingValueDeserializer;
import com.torneno.core.expr.bind.serialization.DedupingValueSerializer;
import com.torneno.core.expr.bind.serialization.ValueDeserializer;
import com.torneno.core.expr.bind.serialization.ValueSerializer;
import com.torneno.core.expr.fn.DynamicResourceBoundCategory;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.serialization.Externalize;
import com.torneno.core.expr.fn.serialization.Internalize;
import com.torneno.core.expr.monitoring.BindingsSerializationMetricsObserver;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.monitoring.IllegalStatesMetricsObserver;
import com.torneno.core.expr.portable.PortableNamedTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.util.SizeLimitingOutputStream;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bindings of values, keyed by Id.
 *
 * This class also contains static methods pertaining to serialization and deserialization of AppianBindings, as well as
 * related helper methods so this logic stays alongside the class logic.
 */
public class AppianBindings extends IdBindings<Value> implements Serializable, EvalPathSegmentEncoder {
  /**
   * Changing this value makes previously written Java-serialized instances unreadable.
   */
  private static final long serialVersionUID = 5492866374380903022L;

  private static final Logger LOG = LoggerFactory.getLogger(AppianBindings.class);
  public static final Id PARSE_CONTEXT = new Id(Domain.PARSE, "context");
  public static final Id PARSE_USER_UUID = new Id(Domain.PARSE, "userUuid");
  public static final Id SAVE_ENCRYPTION_SALT = new Id(Domain.PARSE, "saveEncryptionSalt");
  private static final String QUOTED_BACKSLASH = Pattern.quote("\\");
  private static final String QUOTED_DOUBLE_BACKSLASH = Pattern.quote("\\\\");
  private static final String QUOTED_EQUALS = Pattern.quote("=");
  private static final String QUOTED_BACKSLASH_EQUALS = Pattern.quote("\\=");
  private static final Pattern QUOTED_BACKSLASH_PATTERN = Pattern.compile(QUOTED_BACKSLASH);
  private static final Pattern QUOTED_EQUALS_PATTERN = Pattern.compile(QUOTED_EQUALS);
  private static final Pattern QUOTED_BACKSLASH_EQUALS_PATTERN = Pattern.compile(QUOTED_BACKSLASH_EQUALS);
  private static final Pattern QUOTED_DOUBLE_BACKSLASH_PATTERN = Pattern.compile(QUOTED_DOUBLE_BACKSLASH);

  private String cacheKey;
  private EvalPathSegmentEncoder evalPathEncoder;
  private DynamicResourceBoundCategory dynamicResourceBoundCategory;
  /**
   * These observers are static and shared by every instance. They are filled in lazily by the
   * getters below.
   */
  private static BindingsSerializationMetricsObserver metricsObserver;
  private static IllegalStatesMetricsObserver illegalStatesMetricsObserver;

  /**
   * Empty, base constructor
   */
  public AppianBindings() {}

  protected AppianBindings(boolean isContextBoundary) {
    super(isContextBoundary);
  }

  public AppianBindings(Map<Id, Value> map) {
    this(map, null);
  }

  protected AppianBindings(Map<Id, Value> map, Domain defaultDomain) {
    super(map, defaultDomain);
  }

  public AppianBindings(Domain domain) {
    this((Map<Id, Value>) null, domain);
  }

  public AppianBindings(Id key, Value value) {
    this(new TinyMap<>(key, value), null);
  }

  public AppianBindings(Id key, Future future) {
    this(new TinyMap(key, future), null);
  }

  public AppianBindings(Id key, Value value, Domain defaultDomain) {
    this(new TinyMap<>(key, value), defaultDomain);
  }

  public AppianBindings(Domain domain, Value<? extends FieldAddressable> data) {
    this((Map) null, domain);

    // Null data yields bindings with only the domain set. Each field of the data otherwise becomes
    // an Id in that domain.
    if (data != null) {
      try {
        FieldAddressable hash = data.getValue();
        List<String> fields = hash.keys();
        for (String fieldName : fields) {
          set(new Id(domain, fieldName), hash.getValue(fieldName));
        }
      } catch (InvalidTypeException e) {
        throw new IllegalArgumentException("The given data contained an invalid type. data=" + data, e);
      }
    }
  }

  /**
   * Binds each typed value under its name in the given domain. An invalid type becomes an
   * IllegalArgumentException.
   */
  public AppianBindings(Domain domain, PortableNamedTypedValue... data) {
    this((Map) null, domain);
    try {
      for (PortableNamedTypedValue namedTypedValue : data) {
        set(new Id(domain, namedTypedValue.getName()), API.typedValueToValue(namedTypedValue));
      }
    } catch (InvalidTypeException e) {
      throw new IllegalArgumentException("The given data contained an invalid type. data=" + Arrays.toString(data), e);
    }
  }

  public static AppianBindings weakBindingOf(Id key, Value value, Domain defaultDomain) {
    Map<Id, Value> map = new TinyMap<>(key, value);
    return new AppianBindings(map, defaultDomain);
  }

  public boolean isLazyGet() {
    return false;
  }

  public Value[] getAll(Object[] key) {
    int length = key.length;
    Value[] r = new Value[length];
    for (int i = 0; i < length; i++) {
      // The result has the same length and order as the keys. A missing key gives a null entry.
      r[i] = get(key[i]);
    }
    return r;
  }

  public Map<Id, Value> getBindingsByDomain(final Domain domain) {
    Set<Map.Entry<Id, Value>> bindings = entrySet();
    return bindings.stream().filter(binding -> binding.getKey().isDomain(domain))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Wraps an object as a {@link Value}.
   */
  @Override
  public Value valueOf(Object o) {
    return Value.valueOf(o);
  }

  /**
   * Translates this key to a domain'ed Id. If the key does not have a domain, then will attempt
   * to map according to the {@link Bindings#getDefaultDomain()} value if it exists.
   *
   * @param id to apply domain to. must be not null
   * @return id
   */
  public final Id applyDefaultDomain(Id id) {
    // throw exception here to avoid hidden NPE at defaultDomain.getDefaultName
    if (id == null) {
      // A null id is rejected here, with a clear message, before any domain lookup.
      throw new NullPointerException("key can not be null");
    }

    if (!id.isDefaultDomain()) {
      return id; // this key has an explicit domain
    }

    // apply this domain if it exists
    Domain defaultDomain = getDefaultDomain();
    // Only ids without an explicit domain are rebound. With no default domain, the id is returned
    // unchanged.
    return defaultDomain != null ? new Id(id, defaultDomain) : id;
  }

  /**
   * Gets the result from one or more local variables.
   */
  @Override
  public Value getValueAtIndices(Object key, boolean crossedContextBoundary, Select.SelectIndex[] idx, Session session,
      boolean isInsideSysRule) {
    Value result = getLocal(key, crossedContextBoundary);

    // If the value is deferred, it should be set to null.
    if (result == null || Type.DEFERRED.equals(result.getType())) {
      return null;
    }

    return result.select(idx, null, session, isInsideSysRule);
  }

  /**
   * Serialize the bindings to a String
   *
   * @param bindings
   * @return External String representation of the bindings
   * @deprecated Do not add new callers to this method.
   * Please use {@link AppianBindings#serialize(AppianBindings)}.
   */
  @Deprecated
  public static String serializeString(AppianBindings bindings) {
    Set<Map.Entry<Id, Value>> bindingsEntrySet = bindings.entrySet();
    // The initial capacity assumes about ten characters per binding and only limits early
    // resizing.
    StringBuilder listOfExternalizedBindings = new StringBuilder(bindingsEntrySet.size() * 10);
    for (Map.Entry<Id, Value> binding : bindingsEntrySet) {
      Id id = binding.getKey();
      String name = id.getName();

      Value value = binding.getValue();

      String externalizedValue;
      try {
        externalizedValue = Externalize.externalize(value);
      } catch (Exception e) {
        throw createSerializationException(bindings, id, value, e);
      }
      if (listOfExternalizedBindings.length() > 0) {
        listOfExternalizedBindings.append(',');
      }
      // Each pair is written as escaped-name=value. For example, the name "a=b" is written as
      // "a\=b=" followed by the externalized value.
      listOfExternalizedBindings.append(escapeName(name)).append('=').append(externalizedValue);
    }
    return listOfExternalizedBindings.toString();
  }

  /**
   * Serialize the bindings to byte[]
   *
   * @param bindings
   * @return Serialized representation of the bindings
   */
  public static byte[] serialize(AppianBindings bindings) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    serializeToStream(bindings, outputStream);
    return outputStream.toByteArray();
  }

  /**
   * Serializes the bindings into the given output stream.
   * @param bindings the {@link AppianBindings} to serialize; must be non-null
   * @param outputStream the {@link OutputStream} to serialize to; must be non-null
   * @return a {@link ValueSerializer.SerializationStatistics} object containing metrics about the serialization
   */
  public static ValueSerializer.SerializationStatistics serializeToStream(AppianBindings bindings,
                                                                           OutputStream outputStream) {
    // Closing the serializer flushes its output. Failures while opening or closing surface as
    // SerializationException and are reported as a context-creation error rather than a type
    // error.
    try (ValueSerializer byteBufferSerializerAssistant = new DedupingValueSerializer(outputStream)) {
      bindings.getMap().forEach((id, value) -> {
        // Dynamic values are never written, so they are absent after deserializing. They are also
        // skipped by Java serialization through writeObject.
        if (value.isDynamicValue()) {
          return;
        }

        try {
          byteBufferSerializerAssistant.serializeBinding(id.getName(), value);
        } catch (SizeLimitingOutputStream.SizeLimitExceededException e) {
          throw e;
        } catch (Exception e) {
          // The FLOW_ES_ID binding only labels the metric's call site. When it is absent, a null
          // string value is used, so a missing id does not stop the failure being recorded.
          final Value esIdValue = (Value) bindings.getOrDefault(UiSourceBindings.FLOW_ES_ID, Type.STRING.nullValue());
          getIllegalStatesMetricsObserver().observe(IllegalStateMetric.BINDINGS_SERIALIZATION_FAILURE,
                  new CallSiteInfo((String) esIdValue.getValue()), e);
          throw createSerializationException(bindings, id, value, e);
        }
      });
      ValueSerializer.SerializationStatistics statistics = byteBufferSerializerAssistant.getStatistics();
      // This guard avoids formatting the statistics string when info logging is off.
      if (LOG.isInfoEnabled()) {
        LOG.info(String.format("Serialize Statistics - %s", statistics));
      }
      return statistics;
    } catch (ValueSerializer.SerializationException e) {
      final Value esIdValue = (Value) bindings.getOrDefault(UiSourceBindings.FLOW_ES_ID, Type.STRING.nullValue());
      getIllegalStatesMetricsObserver().observe(IllegalStateMetric.BINDINGS_SERIALIZATION_FAILURE,
              new CallSiteInfo((String) esIdValue.getValue()), e);
      throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_CREATE_CONTEXT,
          "Error opening or closing stream");
    }
  }

  private static AppianRuntimeException createSerializationException(
      AppianBindings bindings, Id id, Value value, Exception e) {
    Optional<EvalPath> evalPath = decodeIdToEvalPath(bindings, id);
    // The message names the decoded eval path segment when the id decodes as one. Otherwise it
    // falls back to the raw id.
    String variableName = evalPath.isPresent() ? evalPath.get().getSegment().toString() : id.toString();
    StringBuilder message = new StringBuilder()
        .append("A value of type \"").append(value.getType())
        .append("\" was stored in the variable \"").append(variableName)
        .append("\", but values of this type cannot be stored in SAIL context variables. ")
        .append("Use a with() variable or change the type of this value.");
    EvaluatorFeatureToggles featureToggles =
        EvaluationEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles();
    // The raw id and the root cause are appended only when engineering features are toggled on.
    if (featureToggles.enableAppianEngineeringFeatures()) {
      message.append(" [Engineering-only debug info follows] evalpath: ").append(id)
          .append(", root cause: ").append(e.getMessage());
    }
    return new AppianRuntimeException(ErrorCode.UI_SERVICE_CANNOT_CREATE_CONTEXT,
      message);
  }

  /**
   * @param byteArr The list of externalized bindings (in byte[] format)
   * @return Internalized bindings from input string
   */
  public static AppianBindings deserialize(byte[] byteArr) {
    AppianBindings bindings = new AppianBindings();
    deserialize(bindings, byteArr);
    return bindings;
  }

  /**
   * @param bindings AppianBindings to populate
   * @param byteArr The list of externalized bindings (in byte[] format)
   */
  private static void deserialize(AppianBindings bindings, byte[] byteArr) {
    // A null or empty array leaves the bindings untouched. This also applies to readObject, so an
    // empty payload yields no entries.
    if (byteArr == null || byteArr.length == 0) {
      return;
    }
    ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArr);
    deserializeFromStream(bindings, inputStream);
  }

  /**
   * Deserialize bindings from input stream.
   * @param bindings the {@link AppianBindings} to deserialize to, must be non-null
   * @param inputStream the {@link InputStream} to read from
   */
  public static void deserializeFromStream(AppianBindings bindings, InputStream inputStream) {
    try (ValueDeserializer bindingsDeserializerAssistant = new DedupingValueDeserializer(inputStream)) {
      bindingsDeserializerAssistant.deserializeBindings((name, value) -> {
        Id id = new Id(name);
        // A name without a domain gets the bindings' default domain, or Domain.DEFAULT when there
        // is none, the same rule as in deserializeString.
        if (id.getDomain() == null) {
          Domain defaultDomain = bindings.getDefaultDomain();
          if (defaultDomain == null) {
            defaultDomain = Domain.DEFAULT;
          }

          id = new Id(defaultDomain, name);
        }
        bindings.set(id, value);
      });
      if (LOG.isInfoEnabled()) {
        ValueDeserializer.DeserializationStatistics statistics = bindingsDeserializerAssistant.getStatistics();
        LOG.info(String.format("Deserialize Statistics - %s", statistics));
      }
    } catch (AppianRuntimeException are) {
      getIllegalStatesMetricsObserver().observe(IllegalStateMetric.BINDINGS_DESERIALIZATION_FAILURE,
              are);
      throw are;
    } catch (Exception e) {
      getIllegalStatesMetricsObserver().observe(IllegalStateMetric.BINDINGS_DESERIALIZATION_FAILURE,
              e);
      throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT,
          "Bindings");
    }
  }

  /**
   * Translates the {@link Id} of this binding into a {@link EvalPath}, or absent if the value is invalid.
   *
   * <p>If {@link EvalPathSegmentEncoder} has been initialized for that particular {@link AppianBindings},
   * we use the one of this object.
   *
   * <p>On the other hand, if not, it attempt to initialize a new {@link EvalPathSegmentEncoder} via {@link Value}
   * stored in {@link UiSourceBindings#FLOW_EVAL_PATH_SEGMENT_CODES}.
   *
   * @param bindings the {@link AppianBindings} that contains segment codes that {@code id} is translating
   * @param id the {@link Id} to be translated into a {@link EvalPath}
   * @return A {@link Optional} of type {@link EvalPath} related to the {@link Id} of this binding.
   */
  private static Optional<EvalPath> decodeIdToEvalPath(AppianBindings bindings, Id id) {
    EvalPathSegmentEncoder evalPathSegmentEncoder = bindings.getEvalPathSegmentEncoder();
    // Without an encoder on the bindings, a temporary one is built from the stored segment codes.
    // It uses an identity interner because it is discarded after this call.
    if (evalPathSegmentEncoder == null) {
      Value<?> segmentCodesValue = (Value<?>) bindings.get(UiSourceBindings.FLOW_EVAL_PATH_SEGMENT_CODES);
      if (Value.isNull(segmentCodesValue)) {
        return Optional.empty();
      }
      if (Type.LIST_OF_STRING.equals(segmentCodesValue.getType())) {
        evalPathSegmentEncoder = new DefaultEvalPathSegmentEncoder(
            (String[]) segmentCodesValue.getValue(), Function.identity());
      } else {
        evalPathSegmentEncoder = new DefaultEvalPathSegmentEncoder((Dictionary) segmentCodesValue.getValue(),
            Function.identity());
      }
    }
    try {
      return Optional.of(EvalPath.fromCodedString(evalPathSegmentEncoder, id.getOriginalKey()));
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  /**
   * Replaces "\" with "\\" and "=" with "\=".
   */
  static final String escapeName(String name) {
    // Backslashes must be escaped before '=' so that the backslash added in front of '=' is not
    // doubled again. In a regex replacement a backslash is itself an escape, so this literal
    // yields two backslashes: "a\b" becomes "a\\b".
    if (name.indexOf('\\') >= 0) {
      name = QUOTED_BACKSLASH_PATTERN.matcher(name).replaceAll("\\\\\\\\");
    }

    if (name.indexOf('=') >= 0) {
      // The replacement here yields a single backslash before '=', so "a=b" becomes "a\=b".
      // Together with the step above, "\=" becomes "\\\=".
      name = QUOTED_EQUALS_PATTERN.matcher(name).replaceAll("\\\\=");
    }
    return name;
  }

  /**
   * Unescapes a name encoded with {@link #escapeName(String)}.
   */
  static final String unescapeName(String name) {
    if (name.indexOf('\\') >= 0) {
      // The order is the reverse of escapeName: "\=" is restored first, then "\\". For example
      // "\\\=" becomes "\\=", then "\=", which is the original name.
      name = QUOTED_BACKSLASH_EQUALS_PATTERN.matcher(name).replaceAll("=");
      name = QUOTED_DOUBLE_BACKSLASH_PATTERN.matcher(name).replaceAll("\\\\");
    }
    return name;
  }

  /**
   * Returns whether the character at index is preceded, from start on, by an odd number of backslashes.
   */
  private static boolean isEscapedAt(String s, int index, int start) {
    int count = 0;
    for (int i = index - 1; i >= start && s.charAt(i) == '\\'; i--) {
      count++;
    }
    return (count & 1) == 1;
  }

  /**
   * @param listOfExternalizedBindings The list of externalized bindings (in String) format
   * @return Internalized bindings from input string
   * @deprecated Do not add new callers to this method.
   *   Please deserialize using {@link AppianBindings#deserialize(byte[])}.
   */
  @Deprecated
  public static AppianBindings deserializeString(String listOfExternalizedBindings) {
    AppianBindings bindings = new AppianBindings();
    if (listOfExternalizedBindings == null || listOfExternalizedBindings.length() == 0) {
      return bindings;
    }

    try {
      int start = 0;
      // The start position never goes negative, so this loop only ends through the breaks below,
      // when no separating '=' is left or no comma follows the value.
      while (start >= 0) {
        // Find the next id/value pair...
        int equals = listOfExternalizedBindings.indexOf('=', start);
        // An '=' preceded by an odd number of backslashes is an escaped part of the name, so the search moves on to
        // the next '=' until it finds one that separates the name from the value.
        while (equals > 0 &&
            isEscapedAt(listOfExternalizedBindings, equals, start)) {
          // ...being defensive, trying to locate the first '=' that is not part of a variable name
          equals = listOfExternalizedBindings.indexOf('=', equals + 1);
        }
        if (equals < 0) {
          break;
        }
        // Only names are escaped, so the value runs from after the separating '=' up to the next
        // comma. The last pair has no trailing comma and takes the rest of the string.
        int comma = listOfExternalizedBindings.indexOf(',', equals + 1);
        String name = listOfExternalizedBindings.substring(start, equals);
        String stringValue;
        if (comma >= 0) {
          stringValue = listOfExternalizedBindings.substring(equals + 1, comma);
        } else {
          stringValue = listOfExternalizedBindings.substring(equals + 1);
        }

        // Set the binding
        name = unescapeName(name);
        Id id = new Id(name);
        if (id.getDomain() == null) {
          Domain defaultDomain = bindings.getDefaultDomain();
          if (defaultDomain == null) {
            defaultDomain = Domain.DEFAULT;
          }

          id = new Id(defaultDomain, name);
        }
        try {
          Value value = Internalize.internalize(stringValue);
          bindings.set(id, value);

        } catch (Exception e) {
          // The per-id exception is wrapped again by the outer catch, so callers see the generic
          // "Bindings" error with this one as its cause.
          throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Internalization of " + id);
        }

        // If no additional id/value pairs, then finish
        if (comma < 0) {
          break;
        }
        // Otherwise operate on the next...
        start = comma + 1;
      }
    } catch (Exception e) {
      getIllegalStatesMetricsObserver().observe(IllegalStateMetric.BINDINGS_DESERIALIZATION_FAILURE,
              e);
      throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Bindings");
    }
    return bindings;
  }

  /**
   * Only the serialize() bytes are written. The cache key, encoder and resource-bound category are
   * not, so they are null after readObject.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(serialize(this));
  }

  /**
   * The stream must hold the byte array written by writeObject. A null array leaves the bindings
   * empty.
   */
  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    deserialize(this, (byte[]) in.readObject());
  }

  public AppianBindings copy() {
    AppianBindings copy = new AppianBindings();
    copy.putAll(this);
    // The copy gets its own encoder, built from a snapshot of the current codes while reusing the
    // original's interner, so codes added later to one are not seen by the other. The cache key
    // and resource-bound category are not copied.
    if (evalPathEncoder != null) {
      String[] encoderCodes = evalPathEncoder.evalPathSegmentsAsStringArray();
      copy.evalPathEncoder = new DefaultEvalPathSegmentEncoder(encoderCodes, evalPathEncoder::internCodedString);
    }
    return copy;
  }

  public String getCacheKey() {
    return cacheKey;
  }

  public void setCacheKey(String cacheKey) {
    this.cacheKey = cacheKey;
  }

  /**
   * Sets the {@link EvalPathSegmentEncoder} for this {@link AppianBindings}.
   *
   * <p>An already set encoder cannot be replaced by a different one.
   * @param evalPathSegmentEncoder the {@link EvalPathSegmentEncoder}
   */
  public void setEvalPathSegmentEncoder(EvalPathSegmentEncoder evalPathSegmentEncoder) {
    // The encoder can be set only once. Passing the same instance again is a no-op, compared by
    // identity, and a different instance throws.
    if (evalPathEncoder == null) {
      evalPathEncoder = evalPathSegmentEncoder;
    } else if (evalPathEncoder != evalPathSegmentEncoder) {
      throw new IllegalArgumentException("Cannot overwrite existing EvalPathSegmentEncoder!");
    }
  }

  /**
   * Gets the {@link EvalPathSegmentEncoder} for this {@link AppianBindings}.
   *
   * {@code evalPathEncoder} will be null if this {@link AppianBindings} was constructed for any use besides
   * SAIL code evaluation. Callers of this method must determine whether their use case needs to handle
   * null evalPathEncoders.
   *
   * @return the {@link EvalPathSegmentEncoder}
   */
  public EvalPathSegmentEncoder getEvalPathSegmentEncoder() {
    return evalPathEncoder;
  }

  /**
   * Initializes the EvalPathSegmentEncoder for this {@link AppianBindings} if it hasn't already been initialized.
   *
   * @param codedStringInterner Method to intern the convoluted eval string in collection
   */
  public void initializeEvalPathEncoder(Function<String, String> codedStringInterner) {
    // Repeated calls keep the first encoder. Stored codes that are not a list of strings are cast
    // to Dictionary, and absent codes start an empty encoder.
    if (evalPathEncoder == null) {
      Value<?> evalPathSegmentCodes = (Value<?>) get(UiSourceBindings.FLOW_EVAL_PATH_SEGMENT_CODES);
      if (Value.isNull(evalPathSegmentCodes)) {
        evalPathEncoder = new DefaultEvalPathSegmentEncoder(codedStringInterner);
      } else if (Type.LIST_OF_STRING.equals(evalPathSegmentCodes.getType())) {
        evalPathEncoder = new DefaultEvalPathSegmentEncoder(
            (String[]) evalPathSegmentCodes.getValue(), codedStringInterner);
      } else {
        evalPathEncoder = new DefaultEvalPathSegmentEncoder(
            (Dictionary) evalPathSegmentCodes.getValue(), codedStringInterner);
      }
    }
  }

  /**
   * Initializes the {@link DynamicResourceBoundCategory} for this {@link AppianBindings}.
   */
  public void initializeDynamicResourceBoundCategory() {
    // The fast and slow values are read from the bindings only on the first call. Later changes to
    // those bindings are not picked up.
    if (dynamicResourceBoundCategory == null) {
      Value<Integer[]> fast = get(UiSourceBindings.FLOW_DYNAMIC_PARALLEL_FAST);
      Value<Integer[]> slow = get(UiSourceBindings.FLOW_DYNAMIC_PARALLEL_SLOW);
      dynamicResourceBoundCategory =
          new DynamicResourceBoundCategory(slow, fast);
    }
  }

  /**
   * Update the {@link Map} with the {@link ResourceBoundCategory} discovered during a past evaluation.
   *
   * @param category The {@link ResourceBoundCategory} of a past evaluation
   * @param evalPathHashCode The evalPathHashCode associated with category
   */
  public void updateDynamicResourceBoundCategory(ResourceBoundCategory category, int evalPathHashCode) {
    // initializeDynamicResourceBoundCategory must have been called first, otherwise this throws
    // NullPointerException. The same applies to the two methods below.
    dynamicResourceBoundCategory.update(evalPathHashCode, category);
  }

  /**
   * @return The {@link Value}s storing the dynamic resource bound categorizations
   */
  public Value[] getDynamicResourceBoundCategoriesAsValue() {
    return dynamicResourceBoundCategory.getDynamicResourceBoundCateogriesAsValue();
  }

  /**
   * If they have it, provide the {@link ResourceBoundCategory} that this context
   * has for the given eval path hash code
   */
  public Optional<ResourceBoundCategory> getExistingDynamicResourceBoundCategory(int evalPathHashCode) {
    return dynamicResourceBoundCategory.getExistingDynamicResourceBoundCategory(evalPathHashCode);
  }

  @Override
  public String encodeEvalPathSegment(String segmentString) {
    // Every encoder method requires initializeEvalPathEncoder or setEvalPathSegmentEncoder to have
    // run first, otherwise it throws IllegalStateException.
    if (evalPathEncoder == null) {
      throw new IllegalStateException("Cannot encode segment -- evalPathEncoder not initialized.");
    }
    return evalPathEncoder.encodeEvalPathSegment(segmentString);
  }

  @Override
  public String decodeEvalPathSegmentCode(int code) {
    if (evalPathEncoder == null) {
      throw new IllegalStateException("Cannot decode segment code -- evalPathEncoder not initialized.");
    }
    return evalPathEncoder.decodeEvalPathSegmentCode(code);
  }

  @Override
  public Value<Dictionary> evalPathSegmentCodesAsValue() {
    if (evalPathEncoder == null) {
      throw new IllegalStateException("Cannot get segment codes -- evalPathEncoder not initialized.");
    }
    return evalPathEncoder.evalPathSegmentCodesAsValue();
  }

  @Override
  public String[] evalPathSegmentsAsStringArray() {
    if (evalPathEncoder == null) {
      throw new IllegalStateException("Cannot get segment codes -- evalPathEncoder not initialized.");
    }
    return evalPathEncoder.evalPathSegmentsAsStringArray();
  }

  @Override
  public String internCodedString(String s) {
    if (evalPathEncoder == null) {
      throw new IllegalStateException("Cannot intern segment codes -- evalPathEncoder not initialized.");
    }
    return evalPathEncoder.internCodedString(s);
  }

  /**
   * Does nothing in this class.
   *
   * @param evaluationMetrics
   */
  public void initializeMemoryWeightAndAttachListener(
      PerEvaluationEvaluationMetrics evaluationMetrics) {
  }

  @SuppressWarnings("deprecation")
  private static BindingsSerializationMetricsObserver getMetricsObserver() {
    // The observer is fetched on first use and then kept in a static field for all instances. A
    // monitor swapped in later is not picked up.
    if (metricsObserver == null) {
      metricsObserver = EvaluationEnvironment.getExpressionsMonitor().getBindingsSerializationMetricsObserver();
    }
    return metricsObserver;
  }

  @SuppressWarnings("deprecation")
  static IllegalStatesMetricsObserver getIllegalStatesMetricsObserver() {
    if (illegalStatesMetricsObserver == null) {
      illegalStatesMetricsObserver = EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver();
    }
    return illegalStatesMetricsObserver;
  }
}
