/*
 * Stores a fixed set of string keys and parallel values for the expression runtime, with the key
 * structure held in a KeysOptimized and the values in an array owned by the AbstractAppianMap
 * superclass. Public constructors and the of factories check that keys and values are non-null and
 * equally long. They then turn each value into its runtime value, with null entries becoming the
 * NULL type's null value. Reads go through getIndex and the values array, while set, setAll and
 * deleteAll delegate to the superclass and cast its result back to this type. The dictionary can
 * also be exported as a parameter array or as a map of portable typed values.
 */
package com.torneno.core.data;

import com.torneno.core.API;
import com.torneno.core.Data;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.KeysConfig;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.WithImmutabilityValidation;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/**
 * An immutable variation of {@link com.torneno.core.data.Dictionary} where each change returns a new instance.
 */
public class ImmutableDictionary extends AbstractAppianMap<Value>
    implements Map<String, Value>, FieldAddressable, Nullable, CoreData, Cloneable, Serializable {

  static final long serialVersionUID = 1L;

  /**
   * Key configuration used by every constructor and factory that takes none. It must stay above
   * EMPTY, because static fields initialize in textual order and EMPTY's constructor reads it.
   */
  public static final KeysConfig DEFAULT_KEY_CONFIG = new KeysConfig();

  /**
   * Cached wrappers, created on the first call to emptyValue or emptyValueList rather than when
   * the class loads.
   */
  private static Value<ImmutableDictionary> emptyValue;
  private static Value<ImmutableDictionary[]> emptyListValue;

  public static final String LOCAL_PART = "ImmutableDictionary";
  /**
   * Qualified name combining a type namespace with LOCAL_PART.
   */
  public static final QName QNAME = new QName("http://www.vendor.example/ae/types/2009", LOCAL_PART);

  /**
   * Keys and body must both be non-null and of equal length, otherwise a NullPointerException or
   * IllegalArgumentException is thrown. Each body element is replaced by its runtime value, and
   * null elements become the NULL null value.
   */
  public ImmutableDictionary(String[] keys, Value[] body, KeysConfig keysConfig) {
    super(KeysOptimized.of(keys, keysConfig), prepareValueArray(keys, body));
  }

  /**
   * Unlike the public array constructor, values are only unwrapped from variants rather than
   * converted with getRuntimeValue.
   */
  private ImmutableDictionary(boolean placeholderValueToDisambiguateConstructors, String[] keys, Value[] body, KeysConfig keysConfig) {
    super(KeysOptimized.of(keys, keysConfig), prepareValueArrayPreservingUnions(keys, body));
  }

  public ImmutableDictionary(String[] keys, Value[] body) {
    this(keys, body, DEFAULT_KEY_CONFIG);
  }

  /**
   * Same checks and conversion as the array constructor, using the list sizes and get(i).
   */
  public ImmutableDictionary(List<String> keys, List<Value> body) {
    super(KeysOptimized.of(keys, DEFAULT_KEY_CONFIG), prepareValueArray(keys, body));
  }

  /**
   * Takes an already-built key structure and stores the body with no validation or runtime
   * conversion in this class.
   */
  private ImmutableDictionary(KeysOptimized keys, Value[] body) {
    super(keys, body);
  }

  /**
   * Both arguments are list Values. A null listOfKeys throws NullPointerException before the keys
   * are extracted, and the values are checked against the resulting key count.
   */
  public ImmutableDictionary(Value listOfKeys, Value listOfValues) {
    this(KeysOptimized.of(keysOfNotNull(listOfKeys), DEFAULT_KEY_CONFIG), listOfValues);
  }

  private ImmutableDictionary(KeysOptimized keysOptimized, Value listOfValues) {
    super(keysOptimized, valuesFromListOfValues(keysOptimized.size(), listOfValues));
  }

  /**
   * The parameter order is reversed from the public (String[], Value[]) constructor to give a
   * distinct signature; the body is stored as given.
   */
  private ImmutableDictionary(Value[] body, String[] indices) {
    super(KeysOptimized.of(indices, DEFAULT_KEY_CONFIG), body);
  }

  @Override
  protected ImmutableDictionary create(Value[] body, String[] indices) {
    return new ImmutableDictionary(body, indices);
  }

  /**
   * Generates an {@link com.torneno.core.data.ImmutableDictionary} based on the entries of the provided map.
   *
   * @param  map A map from which to generate entries for the dictionary
   * @return Non-null instance containing the entries of the supplied map
   */
  public static ImmutableDictionary of(Map<String, Value> map) {
    // Passes an identity mapper, so map values go straight to runtime conversion.
    return of(map, v -> v, DEFAULT_KEY_CONFIG);
  }

  public static <T> ImmutableDictionary of(Map<String, T> map, Function<T, Value> valueMapper) {
    return of(map, valueMapper, DEFAULT_KEY_CONFIG);
  }

  /**
   * Creates a singleton dictionary for the specified key and value.
   * @return A non-null instance
   */
  public static <T> ImmutableDictionary of(String key, Value<T> value) {
    // A null value is stored as the NULL null value.
    return new ImmutableDictionary(new String[]{key}, new Value[]{value});
  }

  public static ImmutableDictionary of(String key1, Value<?> value1,
                                       String key2, Value<?> value2) {
    return new ImmutableDictionary(new String[]{key1, key2},
        new Value[]{value1, value2});
  }

  public static ImmutableDictionary of(String key1, Value<?> value1,
                                       String key2, Value<?> value2,
                                       String key3, Value<?> value3) {
    return new ImmutableDictionary(new String[]{key1, key2, key3},
        new Value[]{value1, value2, value3});
  }

  public static ImmutableDictionary of(String key1, Value<?> value1,
                                       String key2, Value<?> value2,
                                       String key3, Value<?> value3,
                                       String key4, Value<?> value4) {
    return new ImmutableDictionary(new String[]{key1, key2, key3, key4},
        new Value[]{value1, value2, value3, value4});
  }

  public static ImmutableDictionary of(String key1, Value<?> value1,
                                       String key2, Value<?> value2,
                                       String key3, Value<?> value3,
                                       String key4, Value<?> value4,
                                       String key5, Value<?> value5) {
    return new ImmutableDictionary(new String[]{key1, key2, key3, key4, key5},
        new Value[]{value1, value2, value3, value4, value5});
  }

  /**
   * Keys and body are used as given, with no length check or runtime conversion.
   */
  public static ImmutableDictionary of(KeysOptimized keys, Value[] body) {
    return new ImmutableDictionary(keys, body);
  }

  /**
   * A null map yields a new empty dictionary rather than the shared EMPTY instance. Keys are
   * copied in the map's iteration order, so a LinkedHashMap keeps insertion order while a HashMap
   * gives no fixed order. Each value passes through valueMapper and then through runtime
   * conversion.
   */
  private static <T> ImmutableDictionary of(Map<String, T> map, Function<T, Value> valueMapper, KeysConfig keysConfig) {
    if (map == null) {
      return new ImmutableDictionary(KeysOptimized.of(), new Value[0]);
    }
    final Set<Map.Entry<String, T>> entrySet = map.entrySet();
    final int mapSize = map.size();
    final String[] arrayOfKeys = new String[mapSize];
    final Value[] arrayOfValues = new Value[mapSize];
    int count = 0;
    for (Map.Entry<String, T> entry : entrySet) {
      arrayOfKeys[count] = entry.getKey();
      arrayOfValues[count] = valueMapper.apply(entry.getValue());
      count++;
    }
    return new ImmutableDictionary(KeysOptimized.of(arrayOfKeys, keysConfig), prepareValueArray(arrayOfKeys, arrayOfValues));
  }

  /**
   * Creates a dictionary whose values are only unwrapped from variants instead of being converted to runtime values.
   * The boolean passed to the constructor only disambiguates it from the public one.
   */
  @Deprecated
  static ImmutableDictionary ofValuesPreservingUnions(String[] keysArray, Value[] valuesArray, KeysConfig keysConfig) {
    return new ImmutableDictionary(true, keysArray, valuesArray, keysConfig);
  }

  /**
   * Wraps EMPTY once as a MAP value and returns the same wrapper on later calls.
   */
  public static Value<ImmutableDictionary> emptyValue() {
    if (emptyValue == null) {
      emptyValue = Type.MAP.valueOf(EMPTY);
    }
    return emptyValue;
  }

  /**
   * Every call returns the same shared instance.
   */
  public static ImmutableDictionary empty() {
    return EMPTY;
  }

  /**
   * Wraps the shared zero-length array once as a LIST_OF_MAP value.
   */
  public static Value<ImmutableDictionary[]> emptyValueList() {
    if (emptyListValue == null) {
      emptyListValue = Type.LIST_OF_MAP.valueOf(EMPTY_LIST);
    }
    return emptyListValue;
  }

  /**
   * Rejects a null key list with NullPointerException before keysOf reads it.
   */
  private static String[] keysOfNotNull(Value listOfKeys) {
    validateNotNull(listOfKeys);
    return keysOf(listOfKeys);
  }

  /**
   * The values Value must have a list type, otherwise IllegalArgumentException is thrown. Its
   * payload must be an Object array, otherwise a RuntimeException naming the payload class is
   * thrown. Each element is wrapped with the list's element type, and the count is then checked
   * against the keys: 2 keys with 3 values fail with "Received 2 keys and 3 values".
   */
  private static Value[] valuesFromListOfValues(int lengthOfKeys, Value listOfValues) {
    final Type type = listOfValues.getType();
    if (type.isListType()) {
      Type typeOf = type.typeOf();
      final Object valueArray = listOfValues.getValue();
      if (valueArray instanceof Object[] array) {
        final int length = array.length;
        final Value[] arrayOfValues = new Value[array.length];
        for (int i = 0; i < length; i++) {
          arrayOfValues[i] = typeOf.valueOf(array[i]);
        }
        return prepareValueArray(lengthOfKeys, arrayOfValues);
      } else {
        throw new RuntimeException("Unexpected type of ImmutableDictionary values: " + valueArray.getClass());
      }
    } else {
      throw new IllegalArgumentException("Expected list of values when creating ImmutableDictionary, received scalar");
    }
  }

  /**
   * Returns a new array and leaves the caller's array unchanged; a null element becomes the NULL
   * null value.
   */
  private static Value[] prepareValueArray(String[] keys, Value[] values) {
    final int keysLength = validateParallelArrays(keys, values);

    final Value[] targetValues = new Value[keysLength];
    for (int i = 0; i < keysLength; i++) {
      targetValues[i] = staticRuntimeValueOf(values[i]);
    }
    return targetValues;
  }

  /**
   * Same checks as prepareValueArray, but elements are unwrapped from variants instead of being
   * converted.
   */
  private static Value[] prepareValueArrayPreservingUnions(String[] keys, Value[] values) {
    final int keysLength = validateParallelArrays(keys, values);

    final Value[] targetValues = new Value[keysLength];
    for (int i = 0; i < keysLength; i++) {
      targetValues[i] = staticRuntimeValueOfPreservingUnion(values[i]);
    }
    return targetValues;
  }

  /**
   * Used when keys arrive as a count rather than as names. After validation lengthOfKeys equals
   * values.length, so the target array is filled completely.
   */
  private static Value[] prepareValueArray(int lengthOfKeys, Value[] values) {
    final int keysLength = validateParallelArrays(lengthOfKeys, values);

    final Value[] targetValues = new Value[lengthOfKeys];
    for (int i = 0; i < keysLength; i++) {
      targetValues[i] = staticRuntimeValueOf(values[i]);
    }
    return targetValues;
  }

  private static Value[] prepareValueArray(List<String> keys, List<Value> values) {
    final int keysLength = validateParallelLists(keys, values);

    final Value[] targetValues = new Value[keysLength];
    for (int i = 0; i < keysLength; i++) {
      targetValues[i] = staticRuntimeValueOf(values.get(i));
    }
    return targetValues;
  }

  /**
   * Both checks throw the same NullPointerException message, so the message does not say which
   * argument was null.
   */
  private static void validateParallelNotNull(Object keyObject, Object valueObject) {
    validateNotNull(keyObject);
    validateNotNull(valueObject);
  }

  private static void validateNotNull(Object valueObject) {
    if (valueObject == null) {
      throw new NullPointerException("Cannot create ImmutableDictionary with null indices or values");
    }
  }

  /**
   * Returns the shared length on success: 3 keys and 3 values give 3, while 3 keys and 2 values
   * throw IllegalArgumentException.
   */
  private static int validateParallel(int keyLength, int valueLength) {
    if (keyLength != valueLength) {
      throw new IllegalArgumentException(
          "Total keys and values must be equal. Received " + keyLength +
              " keys and " + valueLength + " values");
    }
    return keyLength;
  }

  private static int validateParallelArrays(String[] keys, Value[] values) {
    validateParallelNotNull(keys, values);
    return validateParallel(keys.length, values.length);
  }

  private static int validateParallelArrays(int lengthOfKeys, Value[] values) {
    validateNotNull(values);
    return validateParallel(lengthOfKeys, values.length);
  }

  private static int validateParallelLists(List<String> keys, List<Value> values) {
    validateParallelNotNull(keys, values);
    return validateParallel(keys.size(), values.size());
  }

  /**
   * Null-safe runtime conversion, static so it can run while the value array is built, before any
   * instance exists.
   */
  private static Value staticRuntimeValueOf(Value value) {
    return value != null ? value.getRuntimeValue() : Type.NULL.nullValue();
  }

  private static Value staticRuntimeValueOfPreservingUnion(Value value) {
    return value != null ? getRuntimeValuePreservingUnion(value) : Type.NULL.nullValue();
  }

  // Unwraps nested variants; a variant holding null becomes the null value
  private static <R> Value<R> getRuntimeValuePreservingUnion(Value<R> v) {
    Value<R> returnVal = v;
    while (Type.VARIANT.equals(returnVal.getType())) {
      if (returnVal.getValue() == null) {
        return Type.NULL.nullValue();
      }
      returnVal = (Value<R>) returnVal.getValue();
    }
    return returnVal;
  }

  @Override
  protected Value runtimeValueOf(Value value) {
    return value != null ? value.getRuntimeValue() : Type.NULL.nullValue();
  }

  @Override
  public ImmutableDictionary clone() {
    return (ImmutableDictionary) super.clone();
  }

  @Override
  public Object asParameter() {
    // Passes no hidden attributes, so the fourth slot of the returned array is null.
    return asParameter(null);
  }

  /**
   * Returns a four-slot array: the key array, a slot that is always null, the values converted
   * through Variant, and hiddenAttributes. Values that are null or have a null type leave their
   * slot null instead of failing.
   */
  protected Object asParameter(Object[] hiddenAttributes) {
    final int length = size();
    final Object[] valuesAsParameters = new Object[length];
    for (int i = 0; i < length; i++) {
      final Value value = getValue(i);
      if (value != null && value.getType() != null) {
        valuesAsParameters[i] = new Variant(value).asParameter();
      }
    }

    return new Object[]{
        keys.getKeys(),
        null, // placeholder
        valuesAsParameters,
        hiddenAttributes
    };
  }

  @Override
  public Value get(Object key) {
    final int index = key instanceof String ?
        getIndex((String) key) : -1;
    return index >= 0 ? getValue(index) : null;
  }

  @Override
  public Value getValue(String key) {
    Value value = get(key);
    return value != null ? value : Type.NULL.valueOf(null);
  }

  @Override
  public Value getValue(String key, WithImmutabilityValidation withImmutabilityValidation) {
    return getValue(key);
  }

  @Override
  public Type getType(int index) {
    if (index >= 0 && index < size()) {
      Value value = getValue(index);
      return value != null ? value.getType() : null;
    }
    throw new ArrayIndexOutOfBoundsException(String.valueOf(index));
  }

  @Override
  protected Value[] newValuesArray(final int size) {
    return new Value[size];
  }

  @Override
  public int getIndex(String key) {
    return keys.getKeyIndexCaseInsensitiveOr(key, -1);
  }

  @Override
  public Object getAtIndex(int index) {
    return getValueAtIndex(index);
  }

  @Override
  public Value getValueAtIndex(int index) {
    final int length = size();
    if (index < length && index >= 0) {
      return cloneValue(getValue(index));
    }
    throw new IndexOutOfBoundsException("Index " + index + " is out of range: 0.." + length);
  }

  @Override
  public String toString(Session session) {
    return Data.toString(Type.MAP, this, session);
  }

  @Override
  protected boolean equalsElement(Value left, Value right) {
    return Objects.equals(left, right);
  }

  @Override
  public <T> T getAtKey(String key) {
    final Value value = getValue(key);
    if (value != null) {
      return (T) value.getValue();
    } else {
      return null;
    }
  }

  /**
   * Delegates to the array form of setAll with one-element arrays and returns its result.
   */
  public ImmutableDictionary set(String key, Value value) {
    return setAll(new String[]{key}, new Value[]{value});
  }

  public ImmutableDictionary set(int index, Value value) {
    return setAll(new int[]{index}, new Value[]{value});
  }

  @Override
  public ImmutableDictionary set(Session session, String key, Value value) {
    return setAll(new String[]{key}, new Value[]{value});
  }

  @Override
  public ImmutableDictionary set(Session session, int index, Value value) {
    return setAll(new int[]{index}, new Value[]{value});
  }

  /**
   * Filter the map to only the fields specified by keys parameter.
   *
   * @param keys Keys for filtering. Non-null.
   *
   * @return A new instance of derived from `this` only containing the fields specified by `keys`
   */
  public ImmutableDictionary filterTo(String[] keys) {
    validateNotNull(keys);
    if (keys.length == 0) {
      return ImmutableDictionary.empty();
    } else {
      final Stream<String> keyStream = Arrays.stream(keys).filter(key -> this.keys.contains(key));
      return ImmutableDictionary.of(keyStream.collect(Collectors.toMap(key -> key, key -> get(key))));
    }
  }

  @Override
  public ImmutableDictionary setAll(Session session, String[] keys, Value[] values) {
    return setAll(keys, values);
  }

  @Override
  public ImmutableDictionary setAll(Session session, int[] indices, Value[] values) {
    return setAll(indices, values);
  }

  @Override
  public ImmutableDictionary setAll(String[] keys, Value[] values) {
    return (ImmutableDictionary)super.setAll(keys, values);
  }

  public ImmutableDictionary setAll(int[] indices, Value[] values) {
    return setAll(indices, values, null);
  }

  @Override
  protected ImmutableDictionary setAll(int[] indices, Value[] setValues, String[] setKeys) {
    return (ImmutableDictionary) super.setAll(indices, setValues, setKeys);
  }

  public ImmutableDictionary delete(String keysForRemoval) {
    return deleteAll(new String[]{keysForRemoval});
  }

  /**
   * Without a key structure the dictionary is returned unchanged. Otherwise the names are resolved
   * to indices, with -1 for names not found, and passed to the inherited delete.
   */
  public ImmutableDictionary deleteAll(String[] keysForRemoval) {
    if (keys == null) {
      return this;
    }
    return (ImmutableDictionary) delete(this, keys.getKeyIndicesCaseInsensitiveOr(keysForRemoval, -1));
  }


  /**
   * Generates a Map containing PortableTypedValue types for keys and values.  Converts the KEY to a string.
   * <br/>
   * <pre>{@code Key: String, Value: [Type]}</pre><br/>
   *
   * Empties (null values) are not copied to the result dictionary.
   * @return Non-null Map
   */
  public Map<PortableTypedValue, PortableTypedValue> toTypedValueStorage() {
    // A LinkedHashMap keeps the entries in the dictionary's key order.
    final Map<PortableTypedValue, PortableTypedValue> result = new LinkedHashMap<PortableTypedValue, PortableTypedValue>();
    return toTypedValueStorage(result);
  }

  /**
   * Converts CHARSTRING and list of CHARSTRING values to their STRING counterparts; other values are returned as is.
   */
  private Value adjustCharstringValue(Value value) {
    // Null values and values without a type both map to null.
    if (value == null) {
      return null;
    }
    final Type type = value.getType();
    if (type == null) {
      return null;
    }
    if (Type.CHARSTRING.equals(type)) {
      return Type.STRING.valueOf((String) value.getValue());
    } else if (Type.LIST_OF_CHARSTRING.equals(type)) {
      return Type.LIST_OF_STRING.valueOf((String[]) value.getValue());
    } else {
      return value;
    }
  }

  /**
   * Adds PortableTypedValue keys and values to the supplied map.  Converts the KEY to a string.
   * <br/>
   * <pre>{@code Key: String, Value: [Type]}</pre><br/>
   * Empties (null values) are not copied to the result dictionary.
   * @return Non-null Map
   */
  protected Map<PortableTypedValue, PortableTypedValue> toTypedValueStorage(Map<PortableTypedValue, PortableTypedValue> result) {
    final int length = keys.size();
    final Thunk thunk = EvaluationEnvironment.getThunk();
    for (int i = 0; i < length; i++) {
      final String key = keys.get(i);
      final Value value = getValue(i);
      if (key == null) {
        throw new NullPointerException("Cannot create Map with null indices. Received null key at index " + i + " with value " + value);
      } else if (value != null) {
        try {
          final PortableTypedValue typedValueValue = API.valueToTypedValue(adjustCharstringValue(value));
          // Keys are always exported as STRING typed values, whatever case or form they were
          // stored in.
          final PortableTypedValue typedValueKey = thunk.newTypedValue(AppianTypeLong.STRING, key);
          result.put(typedValueKey, typedValueValue);
        } catch (Exception e) {
          throw new ExpressionRuntimeException(e, "Could not set key [" + key + "] to value [" + value + ":" + value.getType() + "] in Map");
        }
      }
    }
    return result;
  }

  @Override
  public Value getKeysAsValue() {
    // Exposes the keys as a LIST_OF_STRING value.
    return Type.LIST_OF_STRING.valueOf(getKeys());
  }

  @Override
  protected boolean isValuesNull() {
    return values == null;
  }

  @Override
  protected Value[] getValues() {
    return values;
  }

  @Override
  protected int getValuesLength() {
    return values.length;
  }

  @Override
  protected Value getValue(int index) {
    return values[index];
  }

  /**
   * Built through the public constructor, so it reads DEFAULT_KEY_CONFIG during class
   * initialization.
   */
  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(new String[0], new Value[0]);

  /**
   * Shared zero-length array wrapped by emptyValueList.
   */
  private static final ImmutableDictionary[] EMPTY_LIST = new ImmutableDictionary[0];
}
