package com.torneno.core.data;

import com.torneno.core.Data;
import com.torneno.core.HasType;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.AssertEquals;
import com.torneno.core.expr.portable.AssertionException;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.WithImmutabilityValidation;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.util.PortableHashCodeBuilder;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Literal Record. Depends upon type metadata to map keys to field indices.
 *
 */
public class Record extends AbstractMap<String, Object> implements HasType, FieldAddressable, Nullable, CoreData, Cloneable, Serializable, AssertEquals, Comparable<Record> {
  static final long serialVersionUID = 2L;
  private static final Logger LOG = LoggerFactory.getLogger(Record.class);

  public static final String AT_ATTRIBUTES = "@attributes";
  public static final String AT_NIL = "@nil";

  private static Object[] EMPTY_ARRAY = new Object[0];

  /** Record type */
  private final Type type;

  /** Storage values */
  private Object[] fields;

  private Boolean nil;

  private int hashCode;
  private boolean hashCodeComputed;
  private int structuralHashCode;
  private boolean structuralHashCodeComputed;

  /**
   * Creates a Record of type "type" from a single value or array "fieldsOfStorageValues"
   * @param type
   * @param fieldsOfStorageValues
   */
  @ObjectiveCName("initWithType:fieldOfStorageValue:")
  public Record(final Type type, Object fieldsOfStorageValues) {
    // Primitive arrays are boxed and a lone value is wrapped, so the delegate always gets an
    // Object[] or null.
    this(type, objectArrayOf(fieldsOfStorageValues));
  }



  /**
   * Creates a Record of type "type" with an array of fields.
   * @param type      record type
   * @param fieldsOfStorageValues    fields (not null unless actually null)
   * @throws NullPointerException if type is null
   * @throws IllegalArgumentException if fields length does not match type length
   *         (note fields.length==0 cannot match a type.length!=0)
   */
  @ObjectiveCName("initWithType:fieldOfStorageValues:")
  public Record(final Type type, final Object[] fieldsOfStorageValues) {
    if (type==null)
      throw new NullPointerException("Record constructor type");
    this.type = type;
    if (fieldsOfStorageValues==null) {
      // Null storage marks the record as nil for good, and this is cached so isNull never has to
      // inspect attributes.
      this.fields = null;
      this.nil=true;
    } else {
      // A zero-length array cannot match a type with keys, and it throws just like any other
      // length mismatch.
      int length = fieldsOfStorageValues.length;
      if (length != type.getKeyLength())
        throw new IllegalArgumentException("Type "+type+" constructor passed "+length+" fields, but expected "+type.getKeyLength()+" fields");
      Object[] copyOfFields = new Object[length];
      for (int i=0;i<length;i++) {
        // Each value is converted to its field type's storage form and put into a new array. The
        // caller's array is never kept, so changing it later does not affect this record.
        copyOfFields[i] = type.getKeyType(i).storageValueOf(fieldsOfStorageValues[i]);
      }
      this.fields = copyOfFields;
    }
  }

  /**
   * Base for set records.
   * Creates a set record from the source record, keeping the source length.
   * Indices outside the source record's fields are ignored.
   */
  private Record(final Record sourceRecord, final int[] indices, final Object[] storageValues) {
    int length = indices.length;
    int fieldsLength = sourceRecord.size();
    Object[] sourceFields = sourceRecord.getStorageValues();
    // A source with null storage (a nil record) gives an array of all nulls here. The patched
    // result then holds ordinary null fields rather than null storage.
    Object[] copyOfFields = sourceFields != null ? sourceFields.clone() : new Object[fieldsLength];
    for (int i=0;i<length;i++) {
      int index = indices[i];
      if (index >= 0 && index < fieldsLength)
        copyOfFields[index] = storageValues[i];
    }
    this.type = sourceRecord.type;
    this.fields = copyOfFields;
  }

  @Override
  public Record clone() {
    // With cloning disabled, the record itself is handed back instead of a copy.
    if (!Value.isCloningEnabled())
      return this;

    try {
      Record clone = (Record) super.clone(); // clone all fields
      if (!isStorageValuesNull())
        clone.fields = fields.clone();
      cloneFieldsOntoExcept(clone.fields); // clone() each field value into the clone's storage array
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new InternalError("Record must be cloneable");
    }
  }

  /**
   * The hidden attributes associated with this Record.
   *
   * @return always an empty dictionary; a Record has no hidden attributes.
   */
  @Override
  public ImmutableDictionary getHiddenAttributes() {
    return ImmutableDictionary.empty();
  }

  /**
   * Clones Record fields into a target array
   * @param target    target storage array
   */
  private void cloneFieldsOntoExcept(Object[] target) {
    if (isStorageValuesNull())
      return;
    int length = getStorageValuesLength();
    for (int i=0;i<length;i++) {
      target[i] = getType(i).clone(getStorageValue(i));
    }
  }

  /**
   * Constructs a blank storage values array.
   * @return an array of Object
   */
  protected Object[] blankFieldsOf() {
    if (fields instanceof Integer[])
      return new Integer[fields.length];
    else if (fields instanceof Double[])
      return new Double[fields.length];
    else if (fields!=null)
      return new Object[fields.length];
    else
      return new Object[0];
  }

  /**
   * Converts an array of Object[] or primitive array (e.g. int[]) to an Object[].
   * Note: does not clone().
   * @return an array of Object
   */
  @ObjectiveCName("objectArrayOfFields:")
  public static Object[] objectArrayOf(final Object fields) {
    if (fields == null) {
      return null;
    }
    // An Object[] is returned as the same instance. A single non-array value becomes a one-element
    // array.
    if (fields instanceof Object[]) {
      return (Object[]) fields;
    } else if (fields instanceof int[]) {
      final int[] source = (int[]) fields;
      final int length = source.length;
      final Integer[] result = new Integer[length];
      for (int i = 0; i < length; i++)
        result[i] = source[i];
      return result;
    } else if (fields instanceof double[]) {
      final double[] source = (double[]) fields;
      final int length = source.length;
      final Double[] result = new Double[length];
      for (int i = 0; i < length; i++)
        result[i] = source[i];
      return result;
    } else if (fields instanceof long[]) {
      final long[] source = (long[]) fields;
      final int length = source.length;
      final Long[] result = new Long[length];
      for (int i = 0; i < length; i++)
        result[i] = source[i];
      return result;
    } else if (fields instanceof byte[]) {
      final byte[] source = (byte[]) fields;
      final int length = source.length;
      final Byte[] result = new Byte[length];
      for (int i = 0; i < length; i++)
        result[i] = source[i];
      return result;
    } else if (fields instanceof short[]) {
      final short[] source = (short[]) fields;
      final int length = source.length;
      final Short[] result = new Short[length];
      for (int i = 0; i < length; i++)
        result[i] = source[i];
      return result;
    } else if (fields instanceof float[]) {
      final float[] source = (float[]) fields;
      final int length = source.length;
      final Float[] result = new Float[length];
      for (int i = 0; i < length; i++)
        result[i] = source[i];
      return result;
    } else if (fields instanceof boolean[]) {
      final boolean[] source = (boolean[]) fields;
      final int length = source.length;
      final Boolean[] result = new Boolean[length];
      for (int i = 0; i < length; i++)
        result[i] = source[i];
      return result;
    } else {
      return new Object[] { fields };
    }
  }


  /**
   * Converts the record to a value appropriate for a Java function parameter.
   * @return an Object[] where each index corresponds to a field index
   */
  @Override
  public Object asParameter() {
    if (fields==null) {
      return null;
    }
    int length = fields.length;
    Object[] parameter = new Object[length];
    for (int i=0;i<length;i++) {
      parameter[i] = getValueAtIndex(i).asParameter();
    }
    return parameter;
  }

  // Clones the storage value if permitted by metadata
  private Object getFieldStorageValue(int index) {
    // Every read goes through the field type's clone of the dereferenced value, so callers cannot
    // change the stored object through what they get back.
    return getType(index).clone(nth(index));
  }

  /**
   * Returns the field values for this Record (empty if the storage values are null)
   * @return Object[]
   */
  @Override
  public Object[] getFieldStorageValuesAsArray() {
    if (isStorageValuesNull()) {
      // Null storage gives a zero-length array that is shared by all records. It has no slots, so
      // nothing can be written into it.
      return EMPTY_ARRAY;
    }

    int length = getStorageValuesLength();

    Object[] dereferencedArray = new Object[length];
    for(int i = 0; i < length; i++) {
      dereferencedArray[i] = getFieldStorageValue(i);
    }
    return dereferencedArray;
  }

  @Override
  public Object get(final Object key) {
    // A non-String key maps to -1, which getAtIndex treats as absent and answers with null.
    int index = (key instanceof String) ? getIndex((String) key) : -1;
    return getAtIndex(index);
  }


  @Override
  public Value getValue(String key) {
    return getValue(key, WithImmutabilityValidation.ENABLED);
  }

  @Override
  public Value getValue(String key, WithImmutabilityValidation withImmutabilityValidation) {
    // A missing or unknown key gives a NULL-typed Value, never a Java null.
    if (key == null) {
      return Type.NULL.valueOf(null);
    }
    int index = getIndex(key);
    if (index < 0) {
      return Type.NULL.valueOf(null);
    }
    return getType(index).valueOf(getAtIndex(index), withImmutabilityValidation);
  }

  @ObjectiveCName("isNullValueForKey:")
  public boolean isNull(Object key) {
    // A non-String key can never name a field, so it counts as null.
    if (!(key instanceof String)) { // if the key is not a string, it isn't in the record.
      return true;
    }
    return Value.isNull(getValue((String)key));
  }

  @Override
  @ObjectiveCName("type")
  public Type getType() {
    return type;
  }

  /**
   * Returns the fields of this record as Values.
   * @return the field values, or null if the storage values are null
   */
  @ObjectiveCName("fields")
  public Value[] getFields() {
    if (isStorageValuesNull()) {
      return null;
    }

    int length = getStorageValuesLength();

    Value[] fields = new Value[length];
    for (int i=0;i<length;i++) {
      fields[i] = getType(i).valueOf(getFieldStorageValue(i));
    }
    return fields;
  }

  @Override
  public List<Value> getFieldsAsList() {
    return isStorageValuesNull() ? null : EvaluationEnvironment.getThunk().newImmutableList(getFields());
  }

  @Override
  public Type getType(int index) {
    return type.getKeyType(index);
  }

  @Override
  public Object getAtIndex(int index) {
    // Out-of-range indices and null storage both give null rather than throwing.
    if (isStorageValuesNull())
      return null;
    if (index >= 0 && index < getStorageValuesLength()) {
      return getFieldStorageValue(index);
    } else {
      return null;
    }
  }

  private Object nth(int index) {
    return dereference(getStorageValue(index));
  }

  private static Object dereference(Object o) {
    // Only lvalue-context reference types are resolved to their current value. Every other object,
    // including other Values, is returned unchanged.
    if (o instanceof Value) {
      if (((Value) o).getType().isLValueContextReferenceType()) {
        Value d = ((Value) o).dereference();
        return d.getValue();
      }
    }
    return o;
  }

  @Override
  public Value getValueAtIndex(int index) {
    // Mirrors getAtIndex, but wraps the result in a Value. Absent fields give a NULL-typed Value.
    if (isStorageValuesNull()) {
      return Type.NULL.valueOf(null);
    }
    if (index >= 0 && index < getStorageValuesLength()) {
      return getType(index).valueOf(getAtIndex(index));
    } else {
      return Type.NULL.valueOf(null);
    }
  }

  @ObjectiveCName("setWithSession:key:value:")
  @Override
  public Record set(Session session, final String key, final Value value) {
    return setAll(session, new String[] { key }, new Value[] { value });
  }

  @ObjectiveCName("setWithKey:value:")
  public Record set(final String key, final Value value) {
    return setAll(DefaultSession.getDefaultSession(), new String[] { key }, new Value[] { value });
  }

  @ObjectiveCName("setWithSession:index:value:")
  @Override
  public Record set(Session session, final int index, final Value value) {
    return setAll(session, new int[] { index }, new Value[] { value });
  }

  @ObjectiveCName("setStorageWithIndex:storageValue:")
  public Record setStorage(int index, Object storageValue) {
    // An out-of-range index, including -1 for an unknown key, leaves the record unchanged. The
    // storage value is stored exactly as given, with no cast.
    if (index >= 0 && index < size()) {
      return new Record(this, new int[] { index }, new Object[] { storageValue });
    } else {
      return this;
    }
  }

  /**
   * Sets the storage value field for the given key to the the storage value.
   * Returns this if the key is not present.
   */
  @ObjectiveCName("setStorageWithKey:storageValue:")
  public Record setStorage(String key, Object storageValue) {
    return setStorage(getIndex(key), storageValue);
  }

  @ObjectiveCName("setAllWithKeys:values:")
  public Record setAll(final String[] keys, final Value[] values) {
    return setAll(DefaultSession.getDefaultSession(), keys, values);
  }

  @ObjectiveCName("setAllWithSession:keys:values:")
  @Override
  public Record setAll(Session session, final String[] keys, final Value[] values) {
    final int length = checkKeysValues(keys, values);
    final int[] indices = new int[length];
    for(int i=0; i < length; i++) {
      indices[i] = getIndex(keys[i]);
    }
    return setAll(session, indices, values);
  }

  @ObjectiveCName("setAllWithSession:indices:values:")
  @Override
  public Record setAll(Session session, int[] indices, Value[] values) {
    final int length = checkKeysValues(indices, values);
    // An empty patch returns this record instead of a copy.
    if (length == 0)
      return this;
    final int countOfFields = size();
    final boolean[] includeField = new boolean[countOfFields];
    final boolean[] includePatch = new boolean[length];
    int includeCount = 0;
    int excludeCount = 0;
    // Deduplicates the patch before anything is cast. Out-of-range indices, including the -1 that
    // getIndex gives for an unknown key, are dropped. When an index repeats, only its first
    // occurrence is applied. For example, indices {2,-1,2,0} on a 3-field record give includePatch
    // {true,false,false,true}, includeCount 2 and excludeCount 2, so the patch becomes indices
    // {2,0}.
    for (int i=0;i<length;i++) {
      int index = indices[i];
      if (index >= 0 && index < countOfFields && !includeField[index]) {
        includeField[index] = true;
        includePatch[i] = true;
        includeCount++;
      } else {
        excludeCount++;
      }
    }
    // no changes being made - bail out
    if (includeCount==0)
      return this;
    final Object[] storageValues;
    // The compacted arrays are only built when some entry was dropped. Otherwise the caller's
    // indices array is passed on as is, and it lines up one-to-one with storageValues.
    if (excludeCount > 0) {
      final int[] correctedIndices = new int[includeCount];
      storageValues = new Object[includeCount];
      for (int i=0, index=0;i<length; i++) {
        if (includePatch[i]) {
          correctedIndices[index] = indices[i];
          // Each value is cast to the storage form of its target field's type using the session.
          // The private constructor stores whatever it is given, so this is the only conversion on
          // the set path.
          storageValues[index] = type.getKeyType(indices[i]).castStorage(values[i],session);
          index++;
        }
      }
      indices = correctedIndices;
    } else {
      storageValues = new Object[includeCount];
      for (int i=0;i<length;i++)
        storageValues[i] = type.getKeyType(indices[i]).castStorage(values[i],session);
    }
    return new Record(this, indices, storageValues);
  }

  /**
   * Case insensitive search for the index of key in keys.
   * @param key desired key string
   * @return index of the key or -1 if no such key is present
   */
  @Override
  public int getIndex(String key) {
    // Lookup ignores case. When keys differ only by case, which one matches is up to the type.
    return type.getKeyIndexCaseInsensitiveOr(key,-1);
  }

  /**
   * Case sensitive search for the index of key in keys. Recommended for internal
   * use or appropriate for unprocessed (as is) keys from clients.
   * @param key desired key string
   * @return index of the key or -1 if no such key is present
   */
  @ObjectiveCName("caseInsensitiveKeyIndexForKey:")
  public int getKeyIndexCaseSensitive(String key) {
    return type.getKeyIndexCaseSensitiveOr(key,-1);
  }

  private String getKey(int index) {
    return type.getKey(index);
  }

  @Override
  final public boolean isNull() {
    // The nil state is computed once and cached. Records made by the public constructor with null
    // fields are fixed as nil. Any other record is nil only when its @attributes field holds a
    // Record whose @nil value is true.
    if (this.nil != null)
      return nil;

    Integer attributesIndex = type.getKeyIndexCaseSensitive(AT_ATTRIBUTES);
    if (attributesIndex != null) {
      try {
        Record attribute = (Record) dereference(getStorageValue(attributesIndex));
        if (attribute == null) {
          this.nil = false;
          return false;
        }

        Value nilValue = attribute.getValue(AT_NIL);
        if (nilValue == null) {
          this.nil = false;
          return false;
        }

        // Any exception here is swallowed, for example when @attributes holds something other than
        // a Record. The record is then treated as not nil.
        this.nil = nilValue.booleanValue();
        return nil;
      } catch (Exception e) {
        // ignore
      }
    }
    this.nil = false;
    return false;
  }

  @Override
  public int size() {
    return type.getKeyLength();
  }

  @Override
  public Set<java.util.Map.Entry<String, Object>> entrySet() {
    return new AbstractSet<java.util.Map.Entry<String,Object>>() {

      @Override
      public Iterator<java.util.Map.Entry<String, Object>> iterator() {
        // Entries are produced on demand from the record. Each key and value is read again on
        // every call, and the entries cannot be changed.
        return new Iterator<java.util.Map.Entry<String,Object>>() {
          private int i = 0;

          @Override
          public boolean hasNext() {
            return i < size();
          }

          @Override
          public java.util.Map.Entry<String, Object> next() {
            if (!hasNext()) {
              throw new NoSuchElementException("Only " + size() + " elements.");
            }
            final int i = this.i++;
            return new java.util.Map.Entry<String, Object>() {

              @Override
              public String getKey() {
                return Record.this.getKey(i);
              }

              @Override
              public Object getValue() {
                return Record.this.getAtIndex(i);
              }

              @Override
              public Object setValue(Object value) {
                throw new UnsupportedOperationException("Entry is read only value=" + value);
              }

              @Override
              public int hashCode() {
                return PortableHashCodeBuilder.hash(getKey(), getValue());
              }

              @Override
              public boolean equals(Object other) {
                return other == this || other instanceof java.util.Map.Entry && equals0((java.util.Map.Entry<?, ?>) other);
              }

              private boolean equals0(java.util.Map.Entry<?, ?> other) {
                return Objects.equals(getKey(), other.getKey()) && Objects.equals(getValue(), other.getValue());
              }

              @Override
              public String toString() {
                return getKey() + "=" + getValue();
              }
            };
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }

          @Override
          public String toString() {
            return Record.this.toString();
          }

        };
      }

      @Override
      public int size() {
        return Record.this.size();
      }

      @Override
      public String toString() {
        return Record.this.toString();
      }

    };
  }

  @Override
  public Object put(final String key, final Object value) {
    // Records are immutable. The set and setAll methods return a new Record instead of changing
    // this one.
    throw new UnsupportedOperationException();
  }

  @Override
  public Object remove(final Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return toString(DefaultSession.getDefaultSession());
  }

  public String toString(Session session) {
    return Data.toString(type, this, session);
  }

  private int determineHashCode() {
    try {
      // Every nil record hashes to 0 whatever its type. This matches equals, which treats two nil
      // records as equal before it compares types.
      if (isNull()) {
        return 0;
      } else {
        int hc = type.hashCode();
        if (!isStorageValuesNull()) {
          int length = getStorageValuesLength();
          for (int i=0;i<length;i++) {
            Type compareType = type.getKeyType(i);
            // Adds up the per-field hashes on top of the type hash. Field positions are fixed by
            // the type, so the hash depends only on the field values.
            hc += Value.hc(compareType,nth(i));
          }
        }
        return hc;
      }
    } catch(Exception e) {
      // suppressing errors
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in Record.determineHashCode");
      return 0;
    }
  }

  /**
   * Computes the hash code once from the type and field values and caches it.
   */
  @Override
  public int hashCode() {
    if(hashCodeComputed)
      return hashCode;

    int hc = determineHashCode();
    hashCode = hc;
    hashCodeComputed = true;
    return hc;
  }

  public int structuralHashCode() {
    if(structuralHashCodeComputed)
      return structuralHashCode;

    int hc = type.hashCode();
    if (!isNull() && !isStorageValuesNull()) {
      try {
        int length = getStorageValuesLength();
        for (int i = 0; i < length; i++) {
          Type compareType = type.getKeyType(i);
          // Folds the fields in order, multiplying by 31 each step, so swapping two field values
          // changes the result. Unlike hashCode, the type hash is kept even for nil records.
          hc = 31 * hc + Value.structuralhc(compareType, nth(i));
        }
      } catch (Exception e) {
        // suppressing errors
        EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in Record.structuralHashCode");
        LOG.error("Unexpected error computing structural hash code", e);
      }
    }
    structuralHashCode = hc;
    structuralHashCodeComputed = true;
    return hc;
  }

  /**
   * Deep Equality of Record.
   *
   *
   * @param object tests equality with this object
   * @return yes if this object is equal to object
   */
  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    try {
      // A nil record is equal to null. Two nil records are equal even when their types differ.
      if (object == null) {
        return isNull();
      }
      if (!(object instanceof Record)) {
        return false;
      }
      Record that = (Record) object;
      // Compares the cached hashes first as a cheap way to reject unequal records. This relies on
      // hashCode agreeing for every pair that equals accepts.
      if (this.hashCode() != that.hashCode()) {
        return false;
      }
      if (this.isNull()) {
        return that.isNull();
      }
      if (!this.type.equals(that.type)) {
        return false;
      }
      // quick check for a shared storage array
      if (this.fields == that.fields) {
        return true;
      }
      int length = getStorageValuesLength();
      if (length != that.getStorageValuesLength()) {
        return false;
      }
      for (int i = 0; i < length; i++) {
        Type compareType = type.getKeyType(i);
        if (!Value.eq(nth(i),compareType,that.nth(i),compareType)) {
          return false;
        }
      }
      return true;
    } catch(Exception e) {
      // suppressing errors
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in Record.equals");
      return false;
    }
  }

  @ObjectiveCName("equalsStructurally:")
  public boolean equalsStructurally(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof Record)) {
      return false;
    }
    try {
      Record that = (Record) object;
      // The type is checked before the structural hash, which itself includes the type hash.
      if (!this.type.equals(that.type)) {
        return false;
      }
      // quick check for a shared storage array
      if (this.fields == that.fields) {
        return true;
      }
      if (this.structuralHashCode() != that.structuralHashCode()) {
        return false;
      }
      if (this.isNull()) {
        return that.isNull();
      }
      int length = getStorageValuesLength();
      if (length != that.getStorageValuesLength()) {
        return false;
      }
      for (int i = 0; i < length; i++) {
        Type compareType = type.getKeyType(i);
        if (!compareType.getStorage().equalStructurally(nth(i), that.nth(i))) {
          return false;
        }
      }
      return true;
    } catch(Exception e) {
      // suppressing errors
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in Record.equalsStructurally");
      return false;
    }
  }

  @Override
  public int compareTo(Record record) {
    // A nil argument compared with a nil record sorts as equal. Otherwise types are ordered by id
    // before any field values are compared.
    if (record == null || record.isNull()) {
      if (this.isNull()) {
        return 0;
      }
    }

    int typeComparison = Type.TYPE_BY_ID_COMPARATOR.compare(this.type, record.type);
    if (typeComparison != 0) {
      return typeComparison;
    }

    // type is the same, compare actual values
    return compare(this, record);
  }

  private static int compare(Record a, Record b) {
    if (a == b) {
      return 0;
    } else if (a.isStorageValuesNull()) {
      return -1;
    } else if (b.isStorageValuesNull()) {
      return 1;
    }

    int aLength = a.getStorageValuesLength();
    int bLength = a.getStorageValuesLength();
    int fieldLengthComparison = Integer.compare(aLength, bLength);
    if (fieldLengthComparison != 0) {
      return fieldLengthComparison;
    }
    if (aLength == 0) {
      return 0;
    }
    Type type = a.getType(); // guaranteed to be the same
    for (int i=0;i < aLength; i++) {
      Type compareType = type.getKeyType(i);
      // if there's a valid lval referenced, dereference it.
      // otherwise, just use the normal value
      Object aStorageValue = a.getStorageValue(i);
      // Reference-typed storage values are dereferenced so that the referenced values are
      // compared, not the references.
      Object bStorageValue = b.getStorageValue(i);
      int valueComparison = compareType.valueOf(Record.dereference(aStorageValue))
          .compareTo(compareType.valueOf(Record.dereference(bStorageValue)));
      if (valueComparison != 0) {
        return valueComparison;
      }
    }
    return 0;
  }

  @Override
  public KeysOptimized keys() {
    return type.keys();
  }

  @Override
  public KeysOptimized keySet() {
    return keys();
  }

  @Override
  public void assertEquals(final Object other, final String path) {
    if (other==null) {
      if (isNull())
        return;
      throw new AssertionException(this, null, path, toString(), "null", "Expected Record, but received null");
    } else if (!(other instanceof Record)) {
      throw new AssertionException(this, other, path, toString(), "null", "Expected Record, but received non-Record ("+other.getClass()+")");
    }
    Record that = (Record) other;
    if (this.isNull()) {
      if (that.isNull())
        return;
      throw new AssertionException(this, other, path, toString(), that.toString(), "Expected null Record, but received non-null Record");
    }
    if (!this.type.equals(that.type)) {
      throw new AssertionException(this, other, path, this.type.toString(), that.type.toString(), "Expected type "+this.type+" Record, but received type "+that.type+ " Record");
    }
    // quick check for a shared storage array
    if (this.fields == that.fields) {
      return;
    }
    if (this.fields == null) {
      throw new AssertionException(this, other, path, toString(), that.toString(), "Expected null fields, received non-null fields");
    }
    if (that.fields == null) {
      throw new AssertionException(this, other, path, toString(), that.toString(), "Expected non-null fields, received null fields");
    }
    int length = this.getStorageValuesLength();
    int otherLength = that.getStorageValuesLength();
    if (length != otherLength) {
      throw new AssertionException(this, other, path, toString(), that.toString(), "Expected fields length "+length+", received fields length "+otherLength);
    }
    if (length == 0)
      return;
    for (int i=0;i<length;i++) {
      Type type = this.type.getKeyType(i);
      // The field's key is added to the path, so "root" with the key "name" reports mismatches
      // under "root.name".
      Value.assertEqualsStorageValues(path + "." + this.type.getKey(i), this.nth(i), type, that.nth(i), type);
    }
  }

  @Override
  public Value getKeysAsValue() {
    return Type.LIST_OF_STRING.valueOf(keys().getKeys());
  }

  public boolean isStorageValuesNull() {
    return fields==null;
  }

  /**
   * Returns the "raw" field values.
   * @return the field values
   */
  protected Object[] getStorageValues() {
    return fields;
  }

  /**
   * Returns the number of items in the field values array (possibly zero).
   * @return number of field values
   */
  protected int getStorageValuesLength() {
    return fields!=null ? fields.length : 0;
  }

  /**
   * Returns the nth field value, this number must be valid.
   * @param index
   * @return the field value at index
   */
  protected Object getStorageValue(int index) {
    // There is no bounds check. Callers must pass an index between 0 and getStorageValuesLength()
    // - 1.
    return fields[index];
  }

  /**
   * Checks keys and values exist and are of the same length.
   * @param keys
   * @param values
   * @return the length of either array
   */
  protected static int checkKeysValues(Object[] keys, Object[] values) {
    checkKeys(keys);
    checkValues(values);
    return checkKeysValues(keys.length,values.length);
  }

  /**
   * Checks keys and values exist and are of the same length.
   * @param keys
   * @param values
   * @return the length of either array
   */
  protected static int checkKeysValues(int[] keys, Object[] values) {
    checkKeys(keys);
    checkValues(values);
    return checkKeysValues(keys.length,values.length);
  }

  /**
   * Checks both numbers are identical.
   * @param keysLength
   * @param valuesLength
   * @return the length if things match
   */
  protected static int checkKeysValues(int keysLength, int valuesLength) {
    // A length mismatch throws IllegalArgumentException. A null keys or values array has already
    // thrown NullPointerException.
    if (keysLength != valuesLength)
      throw new IllegalArgumentException("keys ["+keysLength+"] and values ["+valuesLength+"] must be same length");
    return keysLength;
  }

  /**
   * Checks keys exists.
   * @param keys
   * @throws NullPointerException if keys is null
   */
  protected static void checkKeys(final Object keys) {
    if (keys==null)
      throw new NullPointerException("keys");
  }

  /**
   * Checks values exists.
   * @param values
   * @throws NullPointerException if values is null
   */
  protected static void checkValues(final Object values) {
    if (values==null)
      throw new NullPointerException("values");
  }

  @ObjectiveCName("memoryWeight")
  public long getMemoryWeight() {
    // Nil records and records with no fields weigh 0. Otherwise the weight is the sum of each
    // field's weight as given by its type's storage.
    if (this.fields == null || this.fields.length == 0)
      return 0;

    long weight = 0;
    for (int i = 0; i < this.fields.length; i++) {
      weight += this.getType(i).getStorage().getMemoryWeight(this.fields[i]);
    }
    return weight;
  }
}
