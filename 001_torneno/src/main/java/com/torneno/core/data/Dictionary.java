/*
 * Holds an immutable, ordered mapping from string keys to Variant values, on top of the shared map
 * base class that keeps keys in a KeysOptimized and values in a parallel Variant array. The
 * constructors accept many input shapes: string or object key arrays, Value arrays, a single list
 * Value, a three-element tuple, primitive arrays, or a java Map through of. All of them pass
 * through static helpers that check key and value counts match and wrap each element in a Variant.
 * Updates delegate to the base class and cast its result back to Dictionary. Reads pass the stored
 * slot through cloneValue before returning it.
 */
package com.torneno.core.data;

import com.torneno.core.API;
import com.torneno.core.Data;
import com.torneno.core.expr.portable.AssertEquals;
import com.torneno.core.expr.portable.KeysConfig;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.WithImmutabilityValidation;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Dictionary contains any key/variant pair.
 *
 * This object is immutable; modifications return a new Dictionary.
 */

public final class Dictionary extends AbstractAppianMap<Variant> implements Map<String, Variant>, FieldAddressable<Variant>, Nullable, CoreData, Cloneable,
    Serializable, AssertEquals {

  static final long serialVersionUID = 2L;

  private static final Logger LOG = LoggerFactory.getLogger(Dictionary.class);

  /**
   * Keys are matched case-sensitively and empty keys are accepted; most constructors and of(Map,
   * Session) use this configuration.
   */
  public static final KeysConfig DEFAULT_KEY_CONFIG = new KeysConfig(KeysConfig.KeysConfigAttr.CASE_SENSITIVE,
      KeysConfig.KeysConfigAttr.ALLOW_EMPTY);
  /**
   * Same as the default but with DISABLE_SHARING added; only createForSyncState and the
   * constructors called with allowKeySharing false select it.
   */
  public static final KeysConfig SYNC_STATE_DICTIONARY_KEY_CONFIG = new KeysConfig(KeysConfig.KeysConfigAttr.CASE_SENSITIVE,
      KeysConfig.KeysConfigAttr.ALLOW_EMPTY,
      KeysConfig.KeysConfigAttr.DISABLE_SHARING);

  public static final String LOCAL_PART = "Dictionary";
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);

  /**
   * Built with zero keys and a zero-length, non-null values array, so it is an empty dictionary
   * rather than one whose values array is null.
   */
  public static final Dictionary EMPTY = new Dictionary(new String[0], new Value[0]);
  public static final Dictionary[] EMPTY_LIST = new Dictionary[0];
  /**
   * Filled lazily by empty() and emptyList() on first call and reused afterwards.
   */
  private static Value<Dictionary> emptyValue;
  private static Value<Dictionary[]> emptyListValue;

  /**
   * Build a Dictionary
   * @param stringIndices The indices
   * @param values The values
   */
  @Deprecated
  public Dictionary (final Object[] stringIndices, final Value[] values) {
    // toStringArray turns null keys into null, and the String[]/Value[] constructor then throws
    // NullPointerException from keysNotNull.
    this(toStringArray(stringIndices), values);
  }

  /**
   * Parameter order is values first so this signature does not clash with the public (String[],
   * Variant[]) constructor. It stores the array without any length check.
   */
  private Dictionary(final Variant[] values, final String[] keys) {
    super(KeysOptimized.of(keys, DEFAULT_KEY_CONFIG), values);
  }

  public Dictionary(final String[] indices, final Value[] values) {
    // Keys must be non-null, and values must be non-null with exactly as many entries as there are
    // keys. A null entry stays a null slot rather than becoming a Variant.
    super(keysNotNull(indices), variantArrayOfValueArray(lengthOfKeys(indices), values));
  }

  public Dictionary(final KeysOptimized keys, final Value[] values) {
    super(keys, variantArrayOfValueArray(keys.size(), values));
  }

  public Dictionary(final KeysOptimized keys, final Variant[] values) {
    super(keys, values);
    // A null values array is allowed and gives a dictionary whose values array is null. Otherwise,
    // for example, 2 keys with 3 values throws "keys length (2) does not match values length (3)".
    if (values != null && keys.size() != values.length) {
      throw new IllegalArgumentException("keys length (" + this.keys.size() + ") " + "does not match values length (" + values.length + ")");
    }
  }

  public Dictionary(final Value indices, final Value listOfValues, final Session session) {
    // Keys come from keysOf, and the values are spread from one list Value by
    // valuesFromListOfValues.
    this(keysOf(indices, session), listOfValues);
  }

  public Dictionary(final String[] indices, final Value listOfValues) {
    // Null indices give an empty key set, so only a list Value with no elements passes the length
    // check.
    super(keysOrNull(indices), valuesFromListOfValues(lengthOfKeys(indices), listOfValues));
  }

  public Dictionary(final Object[] data) throws InvalidTypeException {
    // Expects {key array, Integer[] type codes, values}. keysFromTuple runs first, so a tuple of
    // the wrong length throws IllegalArgumentException before data[2] is read.
    super(keysFromTuple(data), variantArrayOf(data != null ? data[2] : null));
  }

  /**
   * @param stringIndices the indices of the dictionary.
   * @param fieldTypes the index types of the dictionary.
   * @param values the values of the dictionary.
   * @deprecated Use {@link #Dictionary(String[], Object)} instead
   */
  @Deprecated
  public Dictionary(final Object[] stringIndices, final Type[] fieldTypes, final Object values) {
    // The fieldTypes argument is ignored; only keys and values are used.
    this(toStringArray(stringIndices), values);
  }

  public Dictionary(final String[] indices, final Object values) {
    // Null indices become an empty key set. The values go through variantArrayOf, and the chained
    // KeysOptimized/Variant[] constructor rejects a count mismatch.
    this(keysOrNull(indices), variantArrayOf(values));
  }

  /**
   * Denormalization constructor for a Dictionary with specialized behavior to prevent key sharing between nested sync state dictionaries
   */
  public Dictionary(final String[] indices, final Object values, final boolean allowKeySharing) {
    // With allowKeySharing false the keys use SYNC_STATE_DICTIONARY_KEY_CONFIG, including when
    // indices is null; with true this behaves like the two-argument form.
    this(keysOrNull(indices, allowKeySharing), variantArrayOf(values));
  }

  public Dictionary(final String[] indices, final Variant[] values) {
    this(keysOrNull(indices), values);
  }

  /**
   * Denormalization constructor for a Dictionary with specialized behavior to prevent key sharing between nested sync state dictionaries
   */
  public Dictionary(final String[] indices, final Variant[] values, final boolean allowKeySharing) {
    this(keysOrNull(indices, allowKeySharing), values);
  }

  public Dictionary(final List<String> indices, final Object values) {
    this(keysOrNull(indices), variantArrayOf(values));
  }

  /**
   * @param stringIndices the indices of the dictionary.
   * @param fieldTypes the index types of the dictionary.
   * @param values the values of the dictionary.
   */
  public Dictionary(final String[] stringIndices, final Integer[] fieldTypes, final Object values)
      throws InvalidTypeException {
    // fieldTypes is ignored. The null Type[] cast selects the (Object[], Type[], Object) overload,
    // which also ignores the types.
    this(toStringArray(stringIndices), (Type[])null, values);
  }

  /**
   * @param stringIndices the indices of the dictionary.
   * @param fieldTypes the index types of the dictionary.
   * @param values the values of the dictionary.
   */
  public Dictionary(final String[] stringIndices, final Long[] fieldTypes, final Object values)
      throws InvalidTypeException {
    // fieldTypes is ignored; keys and values go to the (String[], Object) constructor.
    this(stringIndices, values);
  }

  @Deprecated
  public Dictionary(final Object[] stringIndices, final Integer[] fieldTypes, final Object values)
      throws InvalidTypeException {
    this(toStringArray(stringIndices), values);
  }

  @Deprecated
  public Dictionary(final Object[] stringIndices, final Long[] fieldTypes, final Object values) throws InvalidTypeException {
    this(toStringArray(stringIndices), values);
  }

  /**
   * Creates a new instance of this class with the given values and keys.
   * @param values the updated values
   * @param keys the keys
   * @return a new instance of Dictionary with the provided values and keys.
   */
  @Override
  protected Dictionary create(Variant[] values, String[] keys) {
    // Uses the private constructor, so the result always carries DEFAULT_KEY_CONFIG and is not
    // length-checked.
    return new Dictionary(values, keys);
  }

  /**
   * Denormalizer for SyncState Dictionary
   */
  public static Dictionary createForSyncState(String[] keys, Value[] values) {
    // Each Value is wrapped in its own Variant, a null Value stays null, and the value count must
    // equal the key count.
    return new Dictionary(KeysOptimized.of(keys, SYNC_STATE_DICTIONARY_KEY_CONFIG), values);
  }

  /**
   * Creates a new Dictionary from the given map where the keys and values are converted to appian data.
   *
   * @param map Map from which the keys and values should be extracted from to populate the dictionary
   * @param session Session in which the Dictionary will exist
   */
  public static Dictionary of(final Map map, final Session session) {
    return of(map, session, DEFAULT_KEY_CONFIG);
  }

  /**
   * Entries are taken in the map's own iteration order. A null map throws NullPointerException
   * before any work is done.
   */
  public static Dictionary of(final Map map, final Session session, KeysConfig keysConfig) {
    if (map == null) {
      throw new NullPointerException("Null Map for Dictionary");
    }
    Set<Map.Entry> entrySet = map.entrySet();
    int size = entrySet.size();
    String[] keys = new String[size];
    Variant[] values = new Variant[size];
    int count = 0;
    for (Map.Entry entry : entrySet) {
      Object k = entry.getKey();
      Object v = entry.getValue();
      // Each key goes through Value.valueOf before the String cast. Each value is converted with
      // the session, wrapped in a Variant, then cast to VARIANT storage.
      Value key = Value.valueOf(k);
      Value value = new Variant(Value.valueOf(session, v));

      keys[count] = (String)key.getValue(); // String will throw ClassCastException if key is not String
      values[count] = Type.VARIANT.castStorage(value, session);
      count++;
    }
    // The caller's keysConfig applies here, unlike the constructors, which pick their
    // configuration themselves.
    return new Dictionary(KeysOptimized.of(keys, keysConfig), values);
  }

  public static Value<Dictionary> empty() {
    // The first call creates the typed value from EMPTY, and later calls return the same instance.
    if (emptyValue == null) {
      emptyValue = Type.DICTIONARY.valueOf(EMPTY);
    }
    return emptyValue;
  }

  public static Value<Dictionary[]> emptyList() {
    if (emptyListValue == null) {
      emptyListValue = Type.LIST_OF_DICTIONARY.valueOf(EMPTY_LIST);
    }
    return emptyListValue;
  }

  private static Variant[] variantArrayOfValueArray(final int keysLength, final Value[] values) {
    // The result has one slot per key. The count check runs before the loop, so the loop never
    // indexes past either array.
    Variant[] vs = new Variant[keysLength];
    // For example, 2 keys with 3 values throws "Cannot create dictionary with 2 keys and 3
    // values".
    checkKeysValueLength(keysLength, values.length);
    for (int j = 0; j < keysLength; j++) {
      Value value = values[j];
      vs[j] = value != null ? new Variant(value) : null;
    }
    return vs;
  }

  /**
   * A list Value is split one element per key: keys a,b with list [1,2] gives a→1, b→2. A non-list
   * Value is repeated: keys a,b,c with 5 gives each key its own clone of 5.
   */
  private static Variant[] valuesFromListOfValues(int keysLength, Value listOfValues) {
    Type type = listOfValues.getType();
    Variant[] vs = new Variant[keysLength];
    if (type.isListType()) {
      Type listComponentType = type.typeOf();
      Object ov = listOfValues.getValue();

      // A list whose content is null is treated as empty, so it passes only when there are no
      // keys.
      if (ov == null) {
        ov = new Object[0];
      }

      if (ov instanceof Object[]) {
        // Elements of a list of Variant are already Variants and are stored as they are. Other
        // elements are rebuilt as the list's component type and then wrapped.
        final boolean isVariant = Type.LIST_OF_VARIANT.equals(type);
        Object[] ovs = (Object[])ov;
        checkKeysValueLength(keysLength, ovs.length);
        for (int j = 0; j < keysLength; j++) {
          vs[j] = isVariant ? (Variant)ovs[j] : new Variant(listComponentType.valueOf(ovs[j]));
        }
      } else if (ov instanceof int[]) {
        // Primitive int and double storage is boxed element by element before being typed with the
        // component type.
        int[] ovs = (int[])ov;
        checkKeysValueLength(keysLength, ovs.length);
        for (int j = 0; j < keysLength; j++) {
          vs[j] = new Variant(listComponentType.valueOf(Integer.valueOf(ovs[j])));
        }
      } else if (ov instanceof double[]) {
        double[] ovd = (double[])ov;
        checkKeysValueLength(keysLength, ovd.length);
        for (int j = 0; j < keysLength; j++) {
          vs[j] = new Variant(listComponentType.valueOf(Double.valueOf(ovd[j])));
        }
      } else {
        // Any other storage class, such as long[], is rejected here.
        throw new RuntimeException("Unexpected type of dictionary values: " + ov.getClass());
      }
    } else {
      // A non-list Value is cloned once per key, so no two keys share one value object.
      boolean isVariant = Type.VARIANT.equals(type);
      for (int j = 0; j < keysLength; j++) {
        vs[j] = isVariant ? (Variant)listOfValues.clone() : new Variant(listOfValues.clone());
      }
    }

    return vs;
  }

  private static KeysOptimized keysOrNull(final String[] stringIndices) {
    // A null array gives an empty key set rather than a null one.
    return stringIndices == null ? KeysOptimized.of() : KeysOptimized.of(stringIndices, DEFAULT_KEY_CONFIG);
  }

  private static KeysOptimized keysOrNull(final String[] stringIndices, boolean allowKeySharing) {
    if (allowKeySharing) {
      return keysOrNull(stringIndices);
    }
    // Sharing is disabled even for null indices, which produce an empty key set under the
    // sync-state configuration.
    return stringIndices == null ? KeysOptimized.of(new String[0], SYNC_STATE_DICTIONARY_KEY_CONFIG) : KeysOptimized.of(stringIndices,
        SYNC_STATE_DICTIONARY_KEY_CONFIG);
  }

  private static KeysOptimized keysOrNull(final List<String> stringIndices) {
    return stringIndices == null ? KeysOptimized.of() : KeysOptimized.of(stringIndices, DEFAULT_KEY_CONFIG);
  }

  /**
   * Used where a dictionary must have keys; null throws NullPointerException with a message.
   */
  private static KeysOptimized keysNotNull(final String[] stringIndices) {
    if (stringIndices == null) {
      throw new NullPointerException("Cannot create dictionary with null indices");
    }
    return KeysOptimized.of(stringIndices, DEFAULT_KEY_CONFIG);
  }

  private static KeysOptimized keysFromTuple(final Object[] tuple) {
    if (tuple == null) {
      return KeysOptimized.of();
    }

    // A null tuple gives an empty key set. Any non-null tuple must have exactly three entries.
    if (tuple.length != 3) {
      throw new IllegalArgumentException("Cannot declare Dictionary with other than 3 parameters");
    }
    final String[] stringIndices = toStringArray((Object[])tuple[0]);
    final Integer[] fieldTypes = (Integer[])tuple[1];
    // A null type array skips validation. Otherwise every code must be 3 or the CHARSTRING code,
    // else IllegalArgumentException names the offending type.
    if (fieldTypes != null) {
      for (int i = 0, l = fieldTypes.length; i < l; i++) {
        int typeLong = fieldTypes[i];
        if (3 != typeLong && CoreTypeLong.CHARSTRING.intValue() != typeLong) {
          throw new IllegalArgumentException("Invalid key type for dictionary: " + Type.getType(Integer.valueOf(typeLong)));
        }
      }
    }
    return KeysOptimized.of(stringIndices, DEFAULT_KEY_CONFIG);
  }

  private static String[] keysOf(Value indices, Session session) {
    final String[] keys;
    final Object ov = indices.getValue();
    // String[] storage is used directly. Anything else is cast to a list of strings with the
    // session.
    if (ov instanceof String[]) {
      keys = (String[])ov;
    } else {
      keys = Type.LIST_OF_STRING.castStorage(indices, session);
    }
    return keys;
  }

  private static void checkKeysValueLength(int keysLength, int valuesLength) {
    if (keysLength != valuesLength) {
      throw new IllegalArgumentException(
          "Cannot create dictionary with " + keysLength + " keys and " + valuesLength + " values");
    }
  }

  /**
   * Converts the given field values, in any supported array form, to a Variant array.
   */
  private static Variant[] variantArrayOf(Object fields) {
    // Variant[] is tested before Object[] because a Variant[] is also an Object[]. Checking it
    // first returns the caller's array itself instead of building a new one.
    final Variant[] results;
    if (fields == null) {
      // Null values are kept as null, which makes a dictionary whose values array is null.
      results = null;
    } else if (fields instanceof Variant[]) {
      results = (Variant[])fields;
    } else if (fields instanceof Object[]) {
      results = variantArrayOfObjectArray((Object[])fields);
    } else if (fields instanceof int[]) {
      results = variantArrayOfIntegerArray((int[])fields);
    } else if (fields instanceof double[]) {
      results = variantArrayOfDoubleArray((double[])fields);
    } else if (fields instanceof long[]) {
      results = variantArrayOfLongArray((long[])fields);
    } else if (fields instanceof byte[]) {
      results = variantArrayOfByteArray((byte[])fields);
    } else if (fields instanceof short[]) {
      results = variantArrayOfShortArray((short[])fields);
    } else if (fields instanceof float[]) {
      results = variantArrayOfFloatArray((float[])fields);
    } else if (fields instanceof boolean[]) {
      results = variantArrayOfBooleanArray((boolean[])fields);
    } else if (fields instanceof Variant) {
      /*
         * A single Variant becomes a one-element array.
         */
      results = new Variant[] { (Variant)fields };
    } else {
      throw new RuntimeException("Invalid class for Dictionary values: " + fields.getClass());
    }
    return results;
  }

  /**
   * Null elements stay null and existing Variants are kept. Any other element is converted with
   * Value.valueOf and wrapped only if that conversion did not already yield a Variant.
   */
  private static Variant[] variantArrayOfObjectArray(Object[] source) {
    final int arrayLength = source.length;
    final Variant[] result = new Variant[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      final Object sourceElement = source[i];
      if (sourceElement == null) {
        result[i] = null;
      } else if (sourceElement instanceof Variant) {
        result[i] = (Variant)sourceElement;
      } else {
        final Value sourceValue = Value.valueOf(sourceElement);
        result[i] = staticRuntimeValueOf(sourceValue);
      }
    }
    return result;
  }

  private static Variant[] variantArrayOfIntegerArray(int[] source) {
    final int arrayLength = source.length;
    final Variant[] result = new Variant[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      result[i] = new Variant(Type.INTEGER.valueOf(Integer.valueOf(source[i])));
    }
    return result;
  }

  private static Variant[] variantArrayOfDoubleArray(double[] source) {
    final int arrayLength = source.length;
    final Variant[] result = new Variant[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      result[i] = new Variant(Type.DOUBLE.valueOf(Double.valueOf(source[i])));
    }
    return result;
  }

  private static Variant[] variantArrayOfLongArray(long[] source) {
    final int arrayLength = source.length;
    final Variant[] result = new Variant[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      result[i] = new Variant(Type.INTEGER.valueOf(Integer.valueOf((int)source[i])));
    }
    return result;
  }

  /**
   * byte and short elements are widened and stored as INTEGER; float elements below are widened
   * and stored as DOUBLE.
   */
  private static Variant[] variantArrayOfByteArray(byte[] source) {
    final int arrayLength = source.length;
    final Variant[] result = new Variant[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      result[i] = new Variant(Type.INTEGER.valueOf(Integer.valueOf(source[i])));
    }
    return result;
  }

  private static Variant[] variantArrayOfShortArray(short[] source) {
    final int arrayLength = source.length;
    final Variant[] result = new Variant[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      result[i] = new Variant(Type.INTEGER.valueOf(Integer.valueOf(source[i])));
    }
    return result;
  }

  private static Variant[] variantArrayOfFloatArray(float[] source) {
    final int arrayLength = source.length;
    final Variant[] result = new Variant[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      result[i] = new Variant(Type.DOUBLE.valueOf(Double.valueOf(source[i])));
    }
    return result;
  }

  private static Variant[] variantArrayOfBooleanArray(boolean[] source) {
    final int arrayLength = source.length;
    final Variant[] result = new Variant[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      // Each boolean is stored as a BOOLEAN value built from 1 for true or 0 for false.
      result[i] = new Variant(Type.BOOLEAN.valueOf(Integer.valueOf(source[i] ? 1 : 0)));
    }
    return result;
  }

  /**
   * Helper method to create a runtime value of a variant.
   * @param value the source value to promote to a runtime value.
   * @return the promoted value.
   */
  private static Variant staticRuntimeValueOf(final Value value) {
    // Static twin of runtimeValueOf, usable from the static helpers that run before an instance
    // exists.
    return (value instanceof Variant) ? (Variant)value : new Variant(value);
  }

  /**
   * A String[] is returned as the same instance. Other arrays are converted element by element
   * with nulls kept, so {1, null, "x"} becomes {"1", null, "x"}.
   */
  private static String[] toStringArray(Object[] a) {
    if (a == null) {
      return null;
    } else if (a instanceof String[]) {
      return (String[])a;
    } else {
      final int length = a.length;
      final String[] s = new String[length];
      for (int i = 0; i < length; i++) {
        final Object o = a[i];
        s[i] = o != null ? String.valueOf(a[i]) : null;
      }
      return s;
    }
  }

  @Override
  protected Variant runtimeValueOf(final Value value) {
    return (value instanceof Variant) ? (Variant)value : new Variant(value);
  }

  @Override
  public Dictionary clone() {
    // When cloning is switched off globally, the receiver itself is returned.
    if (!Value.isCloningEnabled()) {
      return this;
    }

    Dictionary clone = (Dictionary) super.clone();
    // A null values array is left alone. Otherwise each non-null slot of the copy's values array
    // is replaced by cloneValue of that slot, and null slots stay null.
    if (isValuesNull()) {
      return clone;
    }
    int length = clone.getValuesLength();
    for (int i = 0 ; i < length; i ++) {
      Variant cloneValue = clone.getValue(i);
      if (cloneValue != null) {
        clone.values[i] = cloneValue(cloneValue);
      }
    }
    return clone;
  }

  private Integer[] getKeyTypesInteger() {
    int length = this.keys.size();
    Integer[] keyTypes = new Integer[length];
    for (int i = 0; i < length; i++) {
      keyTypes[i] = 3;
    }
    return keyTypes;
  }

  @Override
  public Object asParameter() {
    // Builds {keys, one type code 3 per key, values}.
    int keysSize = this.keys.size();
    int[] types = new int[keysSize];
    Arrays.fill(types, 3);

    // When isNull() holds, the raw values array goes out as it is instead of being converted
    // element by element.
    if (isNull()) {
      Object[] params = { getKeys(), types, getValues() };
      return params;
    }
    int valuesSize = getValuesLength();
    Object[] values = new Object[valuesSize];

    for (int i = 0; i < valuesSize; i++) {
      Variant value = getValue(i);
      // Each value is converted with its own asParameter, and null slots stay null.
      values[i] = value != null ? value.asParameter() : null;
    }
    Object[] params = { getKeys(), types, values };
    return params;
  }

  public <T>T getDevariantObject(final String key) {
    // The unchecked cast leaves it to the caller to choose the right T; a wrong choice fails where
    // the result is used.
    return (T)getDevariantValue(key).getValue();
  }

  public Value getDevariantValue(final String key) {
    Value value = getValue(key);
    // Peels every nesting level, so Variant(Variant(INTEGER 5)) yields the INTEGER 5 value.
    while (value.getValue() instanceof Variant) {
      value = (Variant)value.getValue();
    }
    return value;
  }

  @Override
  public Variant get(Object key) {
    // A non-String key maps to -1, which getAtIndex turns into null, the same result as a missing
    // key.
    int index = (key instanceof String) ? getIndex((String)key) : -1;
    return getAtIndex(index);
  }

  @Override
  public Value getValue(String key) {
    int index = getIndex(key);
    // A missing key yields a typed NULL value instead of null.
    return index >= 0 ? getAtValidIndex(index) : Type.NULL.valueOf(null);
  }

  /**
   * Dictionaries support immutable modification so there is no need to dispute.
   */
  @Override
  public Value getValue(final String key, final WithImmutabilityValidation dispute) {
    return getValue(key);
  }

  /**
   * The type of each key, in key order: every key of a dictionary is a STRING.
   */
  public Type[] getKeyTypes() {
    Type[] keyTypes = new Type[keys.size()];
    Arrays.fill(keyTypes, Type.STRING);
    return keyTypes;
  }

  /**
   * The type id of each key, in key order.
   */
  public Long[] getKeyTypesLong() {
    Long[] keyTypes = new Long[keys.size()];
    Arrays.fill(keyTypes, Type.STRING.getTypeId());
    return keyTypes;
  }

  /**
   * The values, in key order, each a Variant; null for a null dictionary.
   */
  public Value[] getFields() {
    // Slots go through getValueAtIndex, so a null slot comes out as a NULL Variant rather than
    // null.
    if (isValuesNull()) {
      return null;
    }
    int length = size();
    Value[] fields = new Value[length];
    for (int i = 0; i < length; i++) {
      fields[i] = getValueAtIndex(i);
    }
    return fields;
  }

  @Override
  public Type getType(int index) {
    // Every in-range index is typed VARIANT, and out-of-range indices give null.
    if (index >= 0 && index < this.keys.size()) {
      return Type.VARIANT;
    }
    return null;
  }

  @Override
  public int getIndex(String key) {
    // Lookup is exact-case; -1 means the key is absent.
    return keys.getKeyIndexCaseSensitiveOr(key, -1);
  }

  @Override
  public Variant getAtIndex(int index) {
    // Returns null for a dictionary whose values array is null or for an out-of-range index,
    // whereas getValueAtIndex returns a NULL Variant in those cases.
    if (isValuesNull() || index <0 || index >= size()) {
      return null;
    }
    return getAtValidIndex(index);
  }

  @Override
  public Variant getValueAtIndex(int index) {
    // This bound uses values.length, while getAtIndex bounds against size().
    if (isValuesNull()|| index <0 || index >= values.length) {
      return new Variant(Type.NULL.valueOf(null));
    }
    Variant value = getAtValidIndex(index);
    if (value == null) {
      return new Variant(Type.NULL.valueOf(null));
    }
    return value;
  }

  public Dictionary set(String key, Value val) {
    // Single-key update through setAll; the receiver is left unchanged and the updated dictionary
    // is returned.
    return setAll(new String[] { key }, new Value[] { val });
  }

  public Dictionary set(int index, Value val) {
    return setAll(new int[] { index }, new Value[] { val });
  }

  @Override
  public Dictionary set(final Session session, final String key, final Value value) {
    // The session is not used by these overloads; they go straight to the session-free setAll.
    return setAll(new String[]{key}, new Value[]{value});
  }

  @Override
  public Dictionary set(final Session session, final int index, final Value value) {
    return setAll(new int[]{index}, new Value[]{value});
  }

  @Override
  public Dictionary setAll(final Session session, final String[] keys, final Value[] values) {
    return setAll(keys, values);
  }

  @Override
  public Dictionary setAll(final Session session, final int[] indices, final Value[] values) {
    return setAll(indices, values);
  }

  @Override
  public Dictionary setAll(String[] keys, Value[] values) {
    return (Dictionary) super.setAll(keys, values);
  }

  public Dictionary setAll(int[] indices, Value[] values) {
    // Passes null for the keys, so only positional indices drive the base-class update.
    return setAll(indices, values, null);
  }

  @Override
  protected Dictionary setAll(int[] indices, Value[] setValues, String[] setKeys) {
    return (Dictionary) super.setAll(indices, setValues, setKeys);
  }

  public Dictionary delete(String key) {
    return deleteAll(new String[] {key});
  }

  public Dictionary deleteAll(String[] keysForRemoval) {
    // A null or empty list returns this without building a new dictionary.
    if (keysForRemoval == null || keysForRemoval.length == 0) {
      return this;
    }
    // Indices are looked up with getKeyIndicesCaseInsensitiveOr, using -1 for keys not found, and
    // the base delete builds the result.
    return (Dictionary) delete(this, keys.getKeyIndicesCaseInsensitiveOr(keysForRemoval, -1));
  }

  @Override
  public String toString(Session session) {
    return Data.toString(Type.DICTIONARY, this, session);
  }

  @Override
  protected Variant[] newValuesArray(int size) {
    return new Variant[size];
  }

  @Override
  protected boolean equalsElement(Value left, Value right) {
    // Both sides are compared as VARIANT.
    return Value.eq(left, Type.VARIANT, right, Type.VARIANT);
  }

  @Override
  public <T> T getAtKey(String key) {
    Value value = getValue(key);
    // Returns the runtime value's content; for a missing key that is the content of the NULL value
    // from getValue.
    return value != null ? ((Value<T>)value.getRuntimeValue()).getValue() : null;
  }

  private Variant getAtValidIndex(final int index) {
    // Every read by key or valid index goes through cloneValue.
    return cloneValue(getValue(index));
  }

  public Map<PortableTypedValue, PortableTypedValue> toTypedValueStorage () {
    // LinkedHashMap keeps the pairs in key order.
    return toTypedValueStorage(new LinkedHashMap<PortableTypedValue, PortableTypedValue>());
  }


  /**
   * Fills the given map with typed key/value pairs suitable for use in a Typed Value
   *
   * @param elements the map to fill
   * @return the filled map
   */
  private Map<PortableTypedValue, PortableTypedValue> toTypedValueStorage(final Map<PortableTypedValue, PortableTypedValue> elements) {
    int length = keys.size();
    Thunk th = EvaluationEnvironment.getThunk();

    for (int i = 0; i < length; i++) {
      final String k = keys.get(i);
      // Pairs with a null key or a null slot are skipped.
      if (k != null) {
        Value value = getValue(i);
        if (value != null) {
          try {
            // A Variant is unwrapped one level for conversion, then the converted value is wrapped
            // again as a VARIANT typed value.
            boolean isVariant = Type.VARIANT.equals(value.getType());
            if (isVariant) {
              value = (Value) value.getValue();
            }
            PortableTypedValue pv = API.valueToTypedValue(adjustCharstringValue(value));
            if (isVariant) {
              pv = th.newTypedValue(AppianTypeLong.VARIANT, pv);
            }
            elements.put(th.newTypedValue(AppianTypeLong.STRING, k), pv);
          } catch (Exception e) {
            // A failed conversion is logged and only that pair is dropped; the rest of the map is
            // still filled.
            LOG.error("Could not set key [" + k + "] to value [" + value + ":"
                + (value != null ? value.getType() : null) + "] in Dictionary", e);
          }
        }
      }
    }
    return elements;
  }

  private Value adjustCharstringValue(final Value value) {
    if (value == null) {
      return null;
    }
    Type type = value.getType();
    if (type == null) {
      return value;
    }
    // CHARSTRING values and lists of CHARSTRING are re-typed as STRING and lists of STRING before
    // conversion; other types pass through unchanged.
    if (Type.CHARSTRING.equals(type)) {
      return Type.STRING.valueOf((String) value.getValue());
    } else if (Type.LIST_OF_CHARSTRING.equals(type)) {
      return Type.LIST_OF_STRING.valueOf((String[]) value.getValue());
    }
    return value;
  }

  @Override
  public Value getKeysAsValue() {
    // Exposes the keys as a list-of-string Value.
    return Type.LIST_OF_STRING.valueOf(getKeys());
  }

  @Override
  protected boolean isValuesNull() {
    return values == null;
  }

  @Override
  protected Variant[] getValues() {
    return values;
  }

  @Override
  protected int getValuesLength() {
    // Assumes a non-null values array; callers such as clone and asParameter check isValuesNull or
    // isNull first.
    return values.length;
  }

  @Override
  protected Variant getValue(int index) {
    return values[index];
  }

}
