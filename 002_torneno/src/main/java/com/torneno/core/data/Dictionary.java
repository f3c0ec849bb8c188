/*
 * Holds a read-only, ordered map from string keys to values as three parallel arrays: keys, key
 * types and storage values, where entry i is keys[i], keyTypes[i] and values[i]. The constructors
 * fill those arrays from value lists, raw arrays, maps or a three-element parameter array, and
 * most of them set every key type to STRING. Lookups by key scan linearly for the first matching
 * key, while index accessors check bounds and fall back to null or a NULL-typed value. A
 * dictionary whose arrays are null counts as null, and equals and hashCode treat that case
 * separately. The static cast turns any field-addressable source into a map or a populated bean.
 */
package com.torneno.core.data;

import com.torneno.common.dml.Dml;
import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.services.converters.ValueParameterConverter;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.Preview;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.util.AppianPropertyDescriptor;
import com.torneno.util.PropertyDescriptorStore;
import com.google.common.base.Objects;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

import org.apache.commons.lang.ArrayUtils;

/**
 * Class to hold data record serialization with arbitrary element ordering and names.
 */
@Preview
public final class Dictionary extends AbstractMap<String,Object> implements FieldAddressable, Nullable, CoreData, Cloneable, Serializable {
  static final long serialVersionUID = 1;

  /**
   * Type of each key, parallel to keys; most constructors fill it with STRING, but the map
   * constructor records each key's own value type, and equals compares these types key by key.
   */
  @XmlTransient
  private Type[] keyTypes;
  /**
   * Key at each position, paired with the value at the same index; duplicates are not rejected,
   * and lookups by key stop at the first match.
   */
  @XmlTransient
  private String[] keys;
  /**
   * Storage value for each key, normally a Variant, since getValue and getValueAtIndex cast
   * elements to Variant; a null array marks the whole dictionary as null.
   */
  @XmlTransient
  private Object[] values;

  public static final String LOCAL_PART = "Dictionary";
  /**
   * Qualified XML name for this type, using LOCAL_PART as its local part.
   */
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "Dictionary");

  /**
   * Your standard default constructor
   */
  private Dictionary() {}

  @Deprecated
  public Dictionary(Object[] indices, Value[] body) {
    this(Dictionary.toStringArray(indices), body);
  }

  /**
   * Builds one entry per index, converting each key with String.valueOf and wrapping body[i] in a
   * new Variant; body must have at least as many elements as indices, or the loop throws
   * ArrayIndexOutOfBoundsException.
   */
  public Dictionary(String[] indices, Value[] body) {
    if (indices == null) {
      throw new NullPointerException("Cannot create dictionary with null indices");
    }

    int length = indices.length;

    keys = new String[length];
    keyTypes = new Type[length];
    // The backing array's runtime type is Variant[], so any later store of a non-Variant element
    // into it throws ArrayStoreException.
    values = new Variant[length];

    for (int i = 0; i < length; i++) {
      Object index = indices[i];
      if (index == null) {
        throw new NullPointerException("Cannot create dictionary key of null");
      }

      keyTypes[i] = Type.STRING;
      keys[i] = String.valueOf(index);
      values[i] = new Variant(body[i]);
    }
  }

  /**
   * Reuses the key storage directly when it is already a String[]; otherwise the value is cast to
   * a list of strings under the given session.
   */
  private static String[] keysOf(Value indices, Session session) {
    Object keys = indices.getValue();
    return keys instanceof String[] ? (String[])keys : Type.LIST_OF_STRING.castStorage(indices, session);
  }

  public Dictionary(Value indices, Value listOfValues, Session session) {
    this(keysOf(indices, session), listOfValues);
  }

  /**
   * Pair each key with the matching element of a list value, or with the whole value if it is not a list.
   */
  public Dictionary(String[] indices, Value listOfValues) {
    // A null key array is treated as no keys, so a list value must then be empty, and a non-list
    // value yields an empty dictionary.
    if (indices == null) {
      indices = new String[0];
    }

    int length = indices.length;
    this.keyTypes = new Type[length];
    this.values = new Variant[length];
    // The caller's array is kept, not copied, so later changes to it change this dictionary's
    // keys.
    this.keys = indices;
    Type type = listOfValues.getType();
    // List path: element i becomes the value for key i, converted with the element type's valueOf
    // and wrapped in a Variant, unless the list is already a list of variants, whose elements are
    // stored unchanged.
    if (type.isListType()) {
      Type typeOf = type.typeOf();
      Object value = listOfValues.getValue();
      // A list with null storage counts as zero elements, so it pairs only with zero keys.
      if (value == null) {
        value = new Object[0];
      }
      boolean listOfVariant = Type.LIST_OF_VARIANT.equals(type);
      //A list of doubles returns as double[] not Object[]
      if (value instanceof Object[]) {
        // Object arrays are indexed directly; for example, 2 keys against a 3-element list throws
        // "Cannot create dictionary with 2 keys and 3 values".
        Object[] array = (Object[])value;
        if (array.length != length) {
          throw new IllegalArgumentException("Cannot create dictionary with " + length + " keys and " + Array.getLength(value) + " values");
        }
        for (int i = 0; i < length; i++) {
          if (indices[i] == null) {
            throw new NullPointerException("Cannot create dictionary key of null");
          }
          keyTypes[i] = Type.STRING;
          values[i] = listOfVariant
              ? array[i]
              : new Variant(typeOf.valueOf(array[i]));
        }
      }
      else {
        // Primitive arrays go through java.lang.reflect.Array, which boxes each element before
        // valueOf converts it.
        if (Array.getLength(value) != length) {
          throw new IllegalArgumentException("Cannot create dictionary with " + length + " keys and " + Array.getLength(value) + " values");
        }
        for (int i = 0; i < length; i++) {
          if (indices[i] == null) {
            throw new NullPointerException("Cannot create dictionary key of null");
          }
          keyTypes[i] = Type.STRING;
          values[i] = listOfVariant
              ? Array.get(value, i)
              : new Variant(typeOf.valueOf(Array.get(value, i)));
        }
      }
    }
    else {
      // Non-list path: every key gets its own clone of the whole value, so keys "a" and "b" with
      // the value 5 map to two separate copies of 5; a value already of variant type is stored as
      // its clone without another Variant wrapper.
      boolean variant = Type.VARIANT.equals(type);
      for (int i = 0; i < length; i++) {
        if (indices[i] == null) {
          throw new NullPointerException("Cannot create dictionary key of null");
        }
        keyTypes[i] = Type.STRING;

        values[i] = variant ? listOfValues.clone() : new Variant(listOfValues.clone());
      }
    }
  }

  /**
   * Reads the three-element layout that asParameter produces: keys, integer key type ids and
   * storage values; a null argument gives a null dictionary, and any other length throws.
   */
  public Dictionary(Object[] data) throws InvalidTypeException {
    if (data == null) {
      this.keys = null;
      this.keyTypes = null;
      this.values = null;
    } else {
      if (data.length != 3) {
        throw new IllegalArgumentException("Cannot declare Dictionary with other than 3 parameters");
      }
      this.keys = toStringArray((Object[]) data[0]);
      this.keyTypes = Type.getType((Integer[]) data[1]);
      this.values = Record.objectArrayOf(data[2]);
    }
  }

  /**
   * Copies entries in the map's iteration order. Each key's type comes from Value.valueOf, so key
   * types need not be STRING, and a key whose value is not a String throws ClassCastException.
   * Each value is wrapped in a Variant and then cast to typeOf's storage.
   */
  public Dictionary(Type typeOf, Map map, Session session) throws InvalidTypeException {
    if (map != null) {
      Set<Map.Entry> entrySet = map.entrySet();
      int size = entrySet.size();
      this.keys = new String[size];
      this.keyTypes = new Type[size];
      this.values = new Object[size];

      int count = 0;
      for (Map.Entry entry : entrySet) {
        Object k = entry.getKey();
        Object v = entry.getValue();
        Value key = Value.valueOf(k);
        Value value = new Variant(Value.valueOf(v));
        this.keyTypes[count] = key.getType();
        this.keys[count] = (String) key.getValue();
        this.values[count] = typeOf.castStorage(value, session);
        count++;
      }
    } else {
      // A null map takes its key and value arrays from Dml.ELS and Dml.ELO and gets a zero-length
      // key-type array, unlike the null-data constructor, which leaves all three fields null.
      this.keys = Dml.ELS;
      this.keyTypes = new Type[0];
      this.values = Dml.ELO;
    }
  }

  /**
   * @param keys converted to strings
   * @param keyTypes ignored; every key type becomes {@link Type#STRING}
   * @param values the values, one per key
   */
  @Deprecated
  public Dictionary(Object[] keys, Type[] keyTypes, Object values) {
    this(Dictionary.toStringArray(keys), values);
  }

  /**
   * Null keys or null values give a null dictionary instead of throwing. Otherwise every key type
   * is STRING, the keys array is kept uncopied, and values is whatever Record.objectArrayOf
   * returns; keys "a" and "b" against three values throw "keys length (2) does not match values
   * length (3)".
   */
  public Dictionary(String[] keys, Object values) {
    if (keys == null || values == null) {
      this.keys = null;
      this.keyTypes = null;
      this.values = null;
      return;
    }

    this.keys = keys;
    final int keysLength = keys.length;
    this.keyTypes = new Type[keysLength];
    for (int i = keysLength; i-- > 0;) {
      this.keyTypes[i] = Type.STRING;
    }
    this.values = Record.objectArrayOf(values);

    if (keysLength != this.values.length) {
      throw new IllegalArgumentException(
          "keys length (" + keysLength + ") does not match values length (" + this.values.length + ")");
    }
  }

  /**
   * The converted Type[] selects the deprecated Object[]/Type[] constructor, which ignores it, so
   * key types still end up STRING.
   */
  public Dictionary(String[] keys, Integer[] keyTypes, Object values) throws InvalidTypeException {
    this(keys, Type.getType(keyTypes), values);
  }

  public Dictionary(String[] keys, Long[] keyTypes, Object values) throws InvalidTypeException {
    // The Long type ids are ignored; every key type becomes STRING.
    this(keys, values);
  }

  @Deprecated
  public Dictionary(Object[] keys, Integer[] keyTypes, Object values) throws InvalidTypeException {
    // The integer type ids are ignored; every key type becomes STRING.
    this(Dictionary.toStringArray(keys), values);
  }

  @Deprecated
  public Dictionary(Object[] keys, Long[] keyTypes, Object values) throws InvalidTypeException {
    // Like the String[]/Integer[] form, this reaches the Object[]/Type[] constructor, so the
    // converted types are dropped.
    this(Dictionary.toStringArray(keys), Type.getType(keyTypes), values);
  }

  /**
   * Copies the key and value arrays so the clone can change independently: each key string is
   * copied, and each value goes through Value.cloneOf. The keyTypes array is not copied and stays
   * shared with the original.
   */
  @Override
  public Dictionary clone() {
    try {
      Dictionary clone = (Dictionary) super.clone();

      if (clone.keys != null) {
        clone.keys = clone.keys.clone();
        for (int i = 0, length = clone.keys.length; i < length; i++) {
          clone.keys[i] = new String(clone.keys[i]);
        }
      }

      if (clone.values != null) {
        clone.values = clone.values.clone();
        for (int i = 0, length = clone.values.length; i < length; i++) {
          clone.values[i] = Value.cloneOf(clone.values[i]);
        }
      }

      return clone;
    } catch (CloneNotSupportedException e) {
      throw new InternalError("Dictionary must be cloneable");
    }
  }

  /**
   * Produces the three-element array that the Object[] constructor reads back: the keys array
   * itself, the key type ids narrowed to int, and each value converted by ValueParameterConverter.
   * With null values the third element is null.
   */
  @Override
  public Object asParameter() {
    if (values != null) {
      int length = values.length;
      Object[] parameter = new Object[length];
      for (int i = 0; i < length; i++) {
        parameter[i] = ValueParameterConverter.convertStorageValue(values[i]);
      }
      return new Object[]{keys, getKeyTypesInteger(), parameter};
    }
    return new Object[]{keys, getKeyTypesInteger(), values};
  }

  /**
   * Return the de-variantized object value, if there is one.
   * @param key Key to use for the lookup.
   */
  public <T> T getDevariantObject(String key) {
    Value value = getValue(key);
    // Unwraps nested Variants until the held value is no longer a Variant; a missing key starts
    // from the NULL-typed value that getValue returns.
    while (value.getValue() instanceof Variant) {
      value = (Variant)value.getValue();
    }
    return (T)value.getValue();
  }

  /**
   * Return the key array, if there is one.
   */
  public String[] getKeys() {
    // Returns the internal array, not a copy, so writes to it change the dictionary; it is null
    // for a null dictionary.
    return keys;
  }

  /**
   * Return the keyType array, if there is one.
   */
  public Type[] getKeyTypes() {
    return keyTypes;
  }

  /**
   * Narrows each key type id to an int for asParameter; the result is null only when keyTypes is
   * null.
   */
  private Integer[] getKeyTypesInteger() {
    if (keyTypes == null) {
      return null;
    }
    int length = keyTypes.length;
    Integer[] keyTypesInteger = new Integer[length];
    for (int i = 0; i < length; i++) {
      keyTypesInteger[i] = keyTypes[i].getTypeId().intValue();
    }
    return keyTypesInteger;
  }

  public Long[] getKeyTypesLong() {
    if (keyTypes == null) {
      return null;
    }
    int length = keyTypes.length;
    Long[] keyTypesLong = new Long[length];
    for (int i = 0; i < length; i++) {
      keyTypesLong[i] = keyTypes[i].getTypeId();
    }
    return keyTypesLong;
  }

  /**
   * Returns the value for a key
   * @param key is the key to locate
   * @return value for key, or null if not found
   */
  @Override
  public Object get(Object key) {
    // Scans the keys linearly; a missing key and a key stored with a null element both return
    // null.
    int index = getIndex(key);
    return index >= 0 ? values[index] : null;
  }

  @Override
  public Value getValue(Object key) throws InvalidTypeException {
    int index = getIndex(key);

    // A missing key returns a NULL-typed value instead of null; a stored element that is not a
    // Variant throws ClassCastException.
    return index >= 0 ? (Variant) values[index] : Type.NULL.valueOf(null);
  }

  @Override
  public Type getType(int index) {
    // No bounds check: an index outside the key types throws ArrayIndexOutOfBoundsException, and a
    // null dictionary throws NullPointerException.
    return keyTypes[index];
  }

  @Override
  public Value[] getFields() {
    // Copies the element references into a new Value[]; each stored element must be a Value, or
    // the cast throws.
    if (values == null) {
      return null;
    }

    int length = values.length;
    Value[] fields = new Value[length];

    for (int i = 0; i < length; ++i) {
      fields[i] = (Value)values[i];
    }

    return fields;
  }

  @Override
  public Object getAtIndex(int index) {
    // Out-of-range indexes and null dictionaries return null rather than throwing.
    return index >= 0 && values != null && index < values.length ? values[index] : null;
  }

  @Override
  public Value getValueAtIndex(int index) {
    // A null element also yields the NULL-typed value.
    return index >= 0 && values != null && index < values.length && values[index] != null ?
        (Variant) values[index] :
        Type.NULL.valueOf(null);
  }

  @Override
  public void setValueAtIndex(Session session, Value value, int index) {
    // Writes outside the current range, or into a null dictionary, are silently ignored. The
    // session is not used, and a non-Variant value is wrapped so stored elements stay Variants.
    // The key and key type at that index do not change.
    if (index >= 0 && values != null && index < values.length) {
      if (value instanceof Variant) {
        values[index] = value;
      } else {
        values[index] = new Variant(value);
      }
    }
  }

  @Override
  public int getFieldCount() {
    return values != null ? values.length : 0;
  }

  @Override
  public int getIndex(Object key) {
    // Linear scan with equals, so duplicate keys resolve to the first position and a non-String
    // key never matches; a null dictionary returns -1.
    if (keys != null) {
      for (int i = 0; i < keys.length; ++i) {
        if (keys[i].equals(key)) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override
  public boolean isNull() {
    // A null in any of the three arrays makes the dictionary null; an empty dictionary with
    // zero-length arrays is not null.
    return (keys == null || keyTypes == null || values == null);
  }

  @Override
  public String toString() {
    return toString(DefaultSession.getDefaultSession());
  }

  public String toString(Session session) {
    return Data.toString(Type.DICTIONARY, this, session);
  }

  @Override
  public String[] getFieldKeys() {
    return keys;
  }

  @Override
  public Object[] getFieldStorageValues() {
    return values;
  }

  @Override
  public int size() {
    // Counts keys rather than values, so the entry set relies on keys and values having the same
    // length.
    Object[] keys = getKeys();
    return null == keys ? 0 : keys.length;
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet() {
    // Returns a live view whose entries read keys and values by position when asked, so it
    // reflects later setValueAtIndex calls; entries and the iterator are read-only.
    return new AbstractSet<Map.Entry<String, Object>>() {

      @Override
      public Iterator<Map.Entry<String, Object>> iterator() {
        return new Iterator<Map.Entry<String, Object>>() {
          private int i = 0;

          public boolean hasNext() {
            return i < size();
          }

          public Map.Entry<String, Object> next() {
            if (!hasNext()) {
              throw new NoSuchElementException("Only " + size() + " elements.");
            }
            // Copies the position into a final local before advancing, so each entry stays bound
            // to its own position after the iterator moves on.
            final int i = this.i++;
            Map.Entry<String, Object> entry = new Map.Entry<String, Object>() {
              public String getKey() {
                return keys[i];
              }

              public Object getValue() {
                return values[i];
              }

              public Object setValue(Object value) {
                throw new UnsupportedOperationException("Entry is read only value=" + value);
              }

              public int hashCode() {
                return Objects.hashCode(getKey(), getValue());
              }

              public boolean equals(Object other) {
                return (other == this) || ((other instanceof Map.Entry) && equals0((Map.Entry) other));
              }

              private boolean equals0(Map.Entry other) {
                return Objects.equal(getKey(), other.getKey()) && Objects.equal(getValue(), other.getValue());
              }

              public String toString() {
                return getKey() + "=" + getValue();
              }
            };
            return entry;
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }

          public String toString() {
            return Dictionary.this.toString();
          }
        };
      }

      public int size() {
        return Dictionary.this.size();
      }

      @Override
      public String toString() {
        return Dictionary.this.toString();
      }
    };
  }

  @Override
  public Object put(String key, Object value) {
    // Entries cannot be added or removed through the Map interface.
    throw new UnsupportedOperationException();
  }

  @Override
  public Object remove(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int hashCode() {
    // Sums key hashes, key-type hashes times 3 and value hashes times 21, so order is ignored and
    // two dictionaries with the same entries in swapped positions hash alike, as equals matches by
    // key. A null dictionary hashes to 0, and an exception stops the sum and returns what was
    // added so far.
    int hc = 0;
    try {
      if (this.isNull()) {
        return 0;
      }
      if (keys != null) {
        for (int i = 0, length = keys.length; i < length; ++i) {
          Object key = keys[i];
          if (key != null) {
            hc += key.hashCode();
          }
        }
      }
      if (keyTypes != null) {
        for (int i = 0, length = keyTypes.length; i < length; ++i) {
          Object keyType = keyTypes[i];
          if (keyType != null) {
            hc += 3 * keyType.hashCode();
          }
        }
      }
      if (values != null) {
        for (int i = 0, length = values.length; i < length; ++i) {
          Object value = values[i];
          if (value != null) {
            hc += 21 * value.hashCode();
          }
        }
      }
    } catch (Exception e) {
    }
    return hc;
  }

  @Override
  public boolean equals(Object o) {
    // A null argument equals only a null dictionary, and two null dictionaries are equal.
    // Otherwise the lengths must match, and every key here must be found in the other with an
    // equal key type and a value equal by Value.eq compared as variants; positions may differ. Any
    // exception makes the result false.
    try {
      if (o == null) {
        return this.isNull();
      }

      if (!(o instanceof Dictionary)) {
        return false;
      }

      Dictionary other = (Dictionary) o;

      if (this.isNull()) {
        return other.isNull();
      }
      if ( values == null && other.values == null) {
        return true;
      } else if ( values == null || other.values == null) {
        return false;
      }

      int length = keys.length;
      if (values.length != length || other.values.length != length) {
        return false;
      }

      for (int i = 0; i < length; i++) {
        // ArrayUtils.indexOf returns the first match, so with duplicate keys only the first
        // occurrence in the other dictionary is compared; a null key array in the other gives -1.
        int otherIndex = ArrayUtils.indexOf(other.keys, keys[i]);

        // We found a key in this that isn't in the other.  Return false.
        if (otherIndex < 0) {
          return false;
        }
        // If they are of different Types they can't be equal.
        if (!keyTypes[i].equals(other.keyTypes[otherIndex])) {
          return false;
        }
        // If they aren't equal or both null then they can't be equal.
        if (!Value.eq(values[i], Type.VARIANT, other.values[otherIndex], Type.VARIANT)) {
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static Value<Dictionary> empty() {
      // Zero keys and zero values, so the result is empty but not null.
      return Type.DICTIONARY.valueOf(new Dictionary(new String[0], new Value[0]));
  }

  public <T> T cast(final Session session, final Class<T> c) throws IntrospectionException, InstantiationException, IllegalAccessException {
    return cast(session, c, this);
  }

  /**
   * There are three paths. The same class returns source as is. Map, a map class or a supertype of
   * Map builds a map, converting nested FieldAddressable values recursively. Any other class is filled as a
   * bean by property name.
   */
  public static <T> T cast(final Session session, final Class<T> c, FieldAddressable source) throws IntrospectionException, InstantiationException, IllegalAccessException {
    if (source == null) {
      return null;
    }

    // An exact class match returns the source itself, not a copy.
    if (c == source.getClass()) {
      return (T)source;
    }

    // Map path: taken for Map or any supertype such as Object, and for any Map implementation.
    if (c.isAssignableFrom(Map.class) || Map.class.isAssignableFrom(c)) {
      // Targets a HashMap satisfies use a HashMap; any other map class needs a public no-argument constructor.
      Map object = c.isAssignableFrom(HashMap.class) ? new HashMap() : (Map)c.newInstance();

      String[] keys = source.getFieldKeys();

      for (int i = 0, length = keys.length; i < length; i++) {
        // Reads by position and unwraps nested Variants. Null values become null map entries, and
        // nested field-addressable values become nested maps by recursing with Map.class, which
        // builds HashMaps. A repeated key keeps the later value.
        Value v = source.getValueAtIndex(i);
        while (v.getValue() instanceof Variant) {
          v = (Variant)v.getValue();
        }
        Object value = v.getValue();
        if (v.isNull()) {
          value = null;
        } else {
          if (value instanceof FieldAddressable) {
            value = Dictionary.cast(session, Map.class, (FieldAddressable)value);
          }
        }
        object.put(keys[i], value);
      }
      return (T)object;
    }

    // Bean path: c needs an accessible no-argument constructor for newInstance, and each property
    // is looked up in the source by its exact name.
    final AppianPropertyDescriptor[] pd = PropertyDescriptorStore.getPropertyDescriptors(c);
    T object = c.newInstance();

    for (int i = 0, length = pd.length; i < length; i++) {
      final AppianPropertyDescriptor property = pd[i];
      final String name = property.getName();
      final int index = source.getIndex(name);
      // do nothing if property lookup fails.
      if (index >= 0) {
        Value v = source.getValueAtIndex(index);
        while (v.getValue() instanceof Variant) {
          v = (Variant)v.getValue();
        }
        // Null source values are skipped, so the property keeps whatever the new instance set.
        if (!v.isNull()) {
          try {
            Class targetClass = property.getPropertyType();
            // Converts the value to the property's declared type. Properties without a write
            // method are left alone. An IllegalArgumentException from the cast or setter, or an
            // exception thrown inside the setter, skips only that property, while other exceptions
            // propagate.
            Object propertyAsObject = v.cast(session,targetClass);
            Method writeMethod = property.getCachedWriteMethod();
            if (writeMethod != null) {
              writeMethod.invoke(object, propertyAsObject);
            }
          }
          // Skip properties that cannot be set.
          catch (IllegalArgumentException e) { }
          // Skip properties that cannot be set.
          catch (InvocationTargetException e) { }
        }
      }
    }
    return object;
  }

  /**
   * Take an array of Object and try to convert it to String.
   */
  private static String[] toStringArray(Object[] keys) {
    // A String[] input is returned as is; any other array is copied into a String array of the
    // same length by casting each element, so a non-String element throws ClassCastException and a
    // null array throws NullPointerException.
    String[] s;
    if (! (keys instanceof String[])) {
      s = (String[]) Dml.take(keys.length, String.class);
      for (int i = keys.length; i-- > 0;) {
        s[i] = (String) keys[i];
      }
    } else {
      s = (String[])keys;
    }
    return s;
  }

  public <T> T getAtKey(String key) {
    // getValue yields the stored element or a NULL-typed value; a stored null returns null, and
    // otherwise the runtime value's content is returned unchecked as T.
    Value value = getValue(key);
    if (value != null) {
      return (T)value.getRuntimeValue().getValue();
    }

    return null;
  }
}
