package com.torneno.core.expr.portable;

import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.HasType;
import com.torneno.core.data.Complex;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Fraction;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Nullable;
import com.torneno.core.data.Range;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Annotation;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ImmutabilityValidationReferenceTracker;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.annotations.ActorAnnotation;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.fn.datetime.DatetimeAddition;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.common.DateTimeUtils;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.KeyPrefs;
import com.torneno.core.expr.portable.dataprotocol.WriteDataProtocol;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.expr.portable.storage.UserUuidTransformer;
import com.torneno.core.expr.reaction.SaveTarget;
import com.torneno.core.expr.tree.AnnotationProvider;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.type.Cast;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.DigestingByteArrayOutputStream;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.util.ImmutableTimeZone;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each {@link Type} can store {@link Object} values in its own way. This value
 * is a typed container around those stored values.
 */
@XmlJavaTypeAdapter(ValueXmlAdapter.class)
public class Value<T> extends Number implements HasType, Nullable, Comparable<Value>, DeepCloneable, Serializable,
    AssertEquals, ReadOnlyValue {

  static final long serialVersionUID = 1L;

  // Hash code used when the type is null.
  public static final int NULL_HASH_CODE = 0;

  public static final int MAX_DEREFERENCE_COUNT = 100000;

  private static final ImmutabilityValidationReferenceTracker immutabilityValidationReferenceTracker = null;

  /**
   * Returns a final TRUE value. Note that this returns
   * the same value every time -- never mutate the result!
   */
  public static final Value<Integer> TRUE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);

  /**
   * Returns a final FALSE value. Note that this returns
   * the same value every time -- never mutate the result!
   */
  public static final Value<Integer> FALSE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);

  private static final boolean CLONING_ENABLED = false;

  private Type<T> type;
  private T value;

  // These are cached the first time they're needed for a Value.
  // A null field means "not computed yet"; an empty Optional means "no such type".
  private transient volatile Optional<Type> nonSerializableType; // must use Optional<Type> since Type is nullable
  private transient volatile Optional<Type> nonExternalizableType; // must use Optional<Type> since Type is nullable
  private transient volatile Optional<Type> nonPluginType; // must use Optional<Type> since Type is nullable

  /**
   * Save the hash since it is immutable and gets used a fair amount.
   * Must be volatile. If not, then it's possible for other threads to see partially initialized hash values which
   * causes problems because we lazy load it.
   */
  private volatile transient Long hash64 = null;

  /**
   * Value used to indicate that the memory weight of this value has not been calculated.
   */
  private static final long NOT_INITIALIZED = -1L;

  /**
   * The memory weight of this value.
   */
  private long memoryWeight = NOT_INITIALIZED;

  private static final Logger LOG = LoggerFactory.getLogger(Value.class);

  private static final boolean DEBUG_HASH = false;

  /**
   * Creates a value of the given typed and storage value.
   * 
   * @param type - Type of value
   * @param value - Storage value consistent with type
   */
  protected Value(Type<T> type, T value) {
    this(type, value, WithImmutabilityValidation.ENABLED, false);
  }

  protected Value(Type<T> type, T value, boolean isSerializable) {
    this(type, value, WithImmutabilityValidation.ENABLED, isSerializable);
  }

  protected Value(Type<T> type, T value, WithImmutabilityValidation initializeImmutabilityValidation,
      boolean isSerializable) {
    this.type = type;
    this.value = value;
    if (isSerializable) {
      // This presets the cache, so getNonSerializableType answers with Storage.SERIALIZABLE
      // without asking the storage.
      nonSerializableType = Storage.SERIALIZABLE;
    }
  }

  /**
   * Copies the type and storage value of another value.
   */
  private Value(Value<T> copy) {
    this(copy.getType(), copy.getValue());
  }

  /**
   * Transient caches come back null, meaning "not computed yet", and refill on demand.
   * memoryWeight is not transient and keeps its serialized value.
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
  }

  /**
   * Inserts a value into the specified index of this value.
   *
   * @param idx index to insert at
   * @param assignValue value to be inserted
   * @param session session to retrieve Type code
   * @return the resulting value
   */
  @ObjectiveCName("insertIndices:assignValue:session:")
  public Value insert(Value[] idx, Value assignValue, Session session) throws InvalidTypeException {
    return insert(idx, assignValue, session, NullExpansion.EMPTY_LIST);
  }

  @ObjectiveCName("insertIndices:assignValue:session:nullExpansion:")
  public Value insert(Value[] idx, Value assignValue, Session session, NullExpansion nullExpansion)
      throws InvalidTypeException {
    return getType().getStorage().insert(this, idx, assignValue, session, nullExpansion);
  }

  /**
   * Retrieve the value of the value at a specified index.
   * 
   * @param indices idex
   * @param session session
   * @return value at indice
   */
  @ObjectiveCName("selectIndices:session:")
  public Value select(Value[] indices, Session session) throws InvalidTypeException {
    return select(Select.indicesFrom_synthetic(indices), session);
  }

  @ObjectiveCName("selectIndices:defaultValue:session:")
  public Value select(Value[] indices, Value defaultValue, Session session) throws InvalidTypeException {
    return select(Select.indicesFrom_synthetic(indices), defaultValue, session, false);
  }

  @ObjectiveCName("selectSelectIndices:session:")
  public Value select(Select.SelectIndex[] indices, Session session) throws InvalidTypeException {
    // Uses no default value and runs as if outside a system rule.
    return select(indices, null, session, false);
  }

  /**
   * Retrieve the value of the value at a specified index.
   * 
   * @param indices idex
   * @param session session
   * @return value at indice
   */
  @ObjectiveCName("selectIndices:defaultValue:session:isInsideSystemRule:")
  public Value select(Select.SelectIndex[] indices, Value defaultValue, Session session,
      boolean isInSysRule) throws InvalidTypeException {
    return getType().getStorage().select(this, indices, defaultValue, session, isInSysRule);
  }

  public Dictionary selectAnyAttributeDictionary() {
    return getType().getStorage().selectAnyAttributeDictionary(this);
  }

  @ObjectiveCName("deleteIndices:session:")
  public Value delete(Value[] indices, Session session) throws InvalidTypeException {
    return getType().getStorage().delete(this, indices, session);
  }

  public static boolean isCloningEnabled() {
    return CLONING_ENABLED;
  }

  /**
   * Cloning is disabled, so this value itself is returned.
   */
  @Override
  public Value<T> clone() {
    // The same instance is returned, so storage arrays are shared with every holder and must not
    // be changed in place.
    return this;
  }

  /**
   * Returns the storage value as is, since cloning is disabled.
   * 
   * @param type - Type of storage
   * @param storageValue - Value to be cloned
   */
  private static <C> C cloneStorageValue(Type<C> type, C storageValue) {
    // The same reference is returned, so a caller that changes it changes this value as well.
    return storageValue;
  }

  /**
   * Gets a storage value suitable for re-use.
   */
  public T cloneStorageValue() {
    return cloneStorageValue(type, value);
  }

  /**
   * Returns stored value.  Clients should never call this directly.  Exists so that derived classes may
   * recover the stored value without risking type erasure.
   *
   * @return the stored value
   */
  protected T getStorageValue() {
    return value;
  }

  @Override
  public Type<T> getType() {
    return type;
  }

  @ObjectiveCName("integerType")
  public Integer getIntegerType() {
    Type<T> type = getType();
    // The long type id is narrowed to int, so an id beyond int range would wrap.
    return type != null ? Integer.valueOf(type.getTypeId().intValue()) : null;
  }

  @ObjectiveCName("longType")
  public Long getLongType() {
    Type<T> type = getType();
    return type != null ? type.getTypeId() : null;
  }

  /**
   * @return Storage value; note that you already have a reference to this value, and should not store.
   */
  @ObjectiveCName("value")
  public T getValue() {
    return value;
  }

  @ObjectiveCName("length")
  public int getLength() {
    return type.getStorage().getLength(value);
  }

  @ObjectiveCName("elementAtIndex:")
  public Object getElementAt(int index) {
    return type.getStorage().getElementAt(value, index);
  }

  /**
   * Yields true if this value has no type, holds a null storage value, or
   * holds a value its Type considers null.
   */
  @Override
  public boolean isNull() {
    // A value without a type is treated as null.
    Type<T> type = getType();
    if (type == null) {
      return true;
    }

    T value = getValue();
    return (value == null || type.isNull(value));
  }

  /**
   * A static null-check that guards against a null reference.
   */
  public static boolean isNull(Value value) {
    return (value == null || value.isNull());
  }

  /**
   * Determines if a list of values is an empty list.
   * 
   * @param value Value to be checked
   *
   * @return True if the value is a non-null list of length zero.
   */
  @ObjectiveCName("isEmptyList:")
  public static boolean isEmptyList(Value value) {
    // isNull runs first, so getType() cannot be null in the list test.
    return (!isNull(value) && value.getType().isListType() && ((Value<?>) value).getLength() == 0);
  }

  public String get64BitHash() {
    return Long.toHexString(calculate64BitHash());
  }

  /**
   * Returns the 64-bit hash of this value, computed once and then cached.
   */
  public long calculate64BitHash() {
    // This is double-checked locking. The volatile read avoids locking once the hash is set, and
    // the second check inside the lock stops a second computation. The field is transient, so the
    // hash is recomputed after deserialization.
    if (hash64 != null) {
      return hash64;
    }
    synchronized (this) {
      // check if another thread beat us to set the value
      if (hash64 != null) {
        return hash64;
      }
      hash64 = recalculate64BitHash();
    }
    return hash64;
  }

  /**
   * This bypasses the cache and always digests afresh.
   */
  public long recalculate64BitHash() {
    try (DigestingByteArrayOutputStream outputStream = new DigestingByteArrayOutputStream()) {
      writeBytes(outputStream, this);
      return outputStream.getDigest();
    }
  }

  @ObjectiveCName("writeBytesToStream:value:")
  public static <T> void writeBytes(ByteProcessingOutputStream outputStream, Value<T> value) {
    // Every null value, whatever its type, writes the same NULL type bytes, so all nulls share one
    // 64-bit hash.
    if (Value.isNull(value)) {
      Type.NULL.writeBytes(outputStream);
    } else {
      value.writeBytes(outputStream);
    }
  }

  /**
   * Breakup a list of values into an array of values. This can be used to move
   * from a Value<Value[]> to a Value[].
   */
  @SuppressWarnings("rawtypes")
  public static Value[] valuesFromListOfValues(Value listOfValues) {
    // Only list storage held as Record[] is accepted. Other list storage throws RuntimeException,
    // and a scalar throws IllegalArgumentException.
    Type type = listOfValues.getType();
    if (type.isListType()) {
      Type typeOf = type.typeOf();
      Object valueArray = listOfValues.getValue();
      if (valueArray instanceof com.torneno.core.data.Record[]) {
        com.torneno.core.data.Record[] array = (com.torneno.core.data.Record[]) valueArray;
        int length = array.length;
        Value[] arrayOfValues = new Value[length];
        for (int i = 0; i < length; i++) {
          arrayOfValues[i] = typeOf.valueOf(array[i]);
        }
        return arrayOfValues;
      } else {
        throw new RuntimeException("Unexpected type of values: " + valueArray.getClass());
      }
    } else {
      throw new IllegalArgumentException("Expected list of values when creating Value[], received scalar");
    }
  }

  /**
   * Gathers all values of the given type. This implementation does not mutate
   * this object.
   *
   * @param valuesToGather collection
   * @param typeToGather type to gather
   */
  public void gatherValuesOf(Set valuesToGather, Type typeToGather) {
    Type<T> type = getType();
    // A null type on either side gathers nothing.
    if (type == null || typeToGather == null) {
      return;
    }
    getType().getStorage().gatherValuesOf(this.value, this.type, valuesToGather, typeToGather);
  }

  public Value usernameUuidTransformation(UserUuidTransformer uuidToUsernameMap) {
    Type<T> type = getType();
    if (type != null) {
      // A null type returns this value unchanged.
      return type.valueOf(type.getStorage().usernameUuidTransformation(this.value, type, uuidToUsernameMap));
    } else {
      return this;
    }
  }

  /**
   * Writes the bytes of the type and of the storage value. This implementation does
   * not mutate this object.
   *
   * @param outputStream the stream receiving the bytes
   */
  private void writeBytes(ByteProcessingOutputStream outputStream) {
    Type<T> type = getType();
    if (type == null) {
      return;
    }

    T value = getValue();
    // Type bytes are written before storage bytes, so equal storage under different types produces
    // a different byte stream.
    type.writeBytes(outputStream);
    type.getStorage().writeBytesOfValue(outputStream, type, value);
  }

  private static final JsonContext DEFAULT_JSON_CONTEXT = new JsonContext();

  public String toJson() {
    return toJson(DEFAULT_JSON_CONTEXT);
  }

  /**
   * Converts this value to JSON. This implementation does not mutate this object.
   *
   * @param jsonContext the JSON context
   *
   * @return the value
   */
  @ObjectiveCName("toJsonWithContext:")
  public String toJson(JsonContext jsonContext) {
    try {
      StringWriter stringWriter = new StringWriter();
      toJson(jsonContext, stringWriter);
      return stringWriter.toString();
    } catch (IOException e) {
      throw JsonRuntimeException.wrap(e);
    }
  }

  /**
   * Converts this value to JSON. This implementation does not mutate this object.
   *
   * @param jsonContext the JSON context
   * @param writer output stream
   * @throws IOException
   */
  @ObjectiveCName("toJsonWithContext:writer:")
  public void toJson(JsonContext jsonContext, Writer writer) throws IOException {
    getType().getStorage().toJson(jsonContext.getTopLevelContext(), writer, value, type);
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be inserted with the same key of <code>key</code>.
   */
  public void insertPiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key) {
    insertPiecemeal(writeDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, getType(), AnnotationList.valueOf());
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be inserted with the same key of <code>key</code>.
   */
  public void insertPiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, Type castTo) {
    insertPiecemeal(writeDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, castTo, AnnotationList.valueOf());
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be inserted with the same key of <code>key</code>.
   */
  public void insertPiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key,
      AnnotationList annotationList) {
    insertPiecemeal(writeDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, getType(), annotationList);
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be inserted with the same key of <code>key</code>.
   */
  public void insertPiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, Type castTo,
      AnnotationList annotationList) {
    insertPiecemeal(writeDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, castTo, annotationList);
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be inserted with the same key of <code>key</code>
   * modified appropriately by <code> keyPrefs </code>
   */
  public void insertPiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, KeyPrefs keyPrefs,
      AnnotationList annotationList) {
    // This overload casts to this value's own type.
    getType().insertPiecemeal(writeDataProtocol, keyPrefs, key, getType(), value, annotationList);
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be inserted with the same key of <code>key</code>
   * modified appropriately by <code> keyPrefs </code>
   */
  public void insertPiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, KeyPrefs keyPrefs, Type castTo,
      AnnotationList annotationList) {
    getType().insertPiecemeal(writeDataProtocol, keyPrefs, key, castTo, value, annotationList);
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be updated individually with the same key of <code>key</code> with no operator
   */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key) {
    updatePiecemeal(writeDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, getType(), AnnotationList.valueOf());
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be updated individually with the same key of <code>key</code> with no operator
   */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, Type castTo) {
    updatePiecemeal(writeDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, castTo, AnnotationList.valueOf());
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be updated individually with the same key of <code>key</code> with no operator
   */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, AnnotationList annotationList) {
    updatePiecemeal(writeDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, getType(), annotationList);
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be updated individually with the same key of <code>key</code> with no operator
   */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, Type castTo,
      AnnotationList annotationList) {
    updatePiecemeal(writeDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, castTo, annotationList);
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be updated individually with the same key of <code>key</code>
   * modified appropriately by <code> operator </code>
   */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, Type castTo,
      Lex.Token operator, Session session) {
    updatePiecemeal(writeDataProtocol, key, KeyPrefs.DEFAULT_KEY_PREFS, castTo, AnnotationList.valueOf(), operator,
        session);
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be updated individually with the same key of <code>key</code>
   * modified appropriately by <code> keyPrefs </code>
   */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, KeyPrefs keyPrefs,
      AnnotationList annotationList) {
    updatePiecemeal(writeDataProtocol, key, keyPrefs, getType(), annotationList);
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be updated individually with the same key of <code>key</code>
   * modified appropriately by <code> keyPrefs </code>
   */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, KeyPrefs keyPrefs, Type castTo,
      AnnotationList annotationList) {
    // Defaults to a plain ASSIGN with the default session.
    updatePiecemeal(writeDataProtocol, key, keyPrefs, castTo, annotationList, Lex.Token.ASSIGN,
        DefaultSession.getDefaultSession());
  }

  /**
   * This convenience operation writes a portable value to a write-data-protocol (WDP). Each
   * element will be updated individually with the same key of <code>key</code>
   * modified appropriately by <code> keyPrefs </code> and using the <code> operator </code>
   */
  public void updatePiecemeal(WriteDataProtocol writeDataProtocol, DataProtocolKey key, KeyPrefs keyPrefs, Type castTo,
      AnnotationList annotationList, Lex.Token operator, Session session) {
    getType().updatePiecemeal(writeDataProtocol, keyPrefs, key, castTo, value, annotationList, operator, session);
  }

  /**
   * Returns this value cast to a string with the default session. The result
   * of this should not be used for strict equality testing.
   */
  @Override
  public String toString() {
    return toString(DefaultSession.getDefaultSession());
  }

  /**
   * Returns this value cast to a string. The result of this should not be used
   * for strict equality testing.
   * 
   * @param session the session
   * @return the value as a string
   */
  @ObjectiveCName("toStringWithSession:")
  public String toString(Session session) {
    try {
      // No exception escapes from here. On failure this returns "" when the settings hide errors,
      // and a short message otherwise; the type-name lookup is guarded as well.
      return Type.STRING.castStorage(this, session);
    }
    catch (InvalidTypeException ite) {
      if (EvaluationEnvironment.getSettingsProvider().getToStringExpressionHidesError())
        return "";

      if (type == null) {
        return "String has invalid type (null)";
      }
      try {
        return "String has invalid type (" + type.getTypeName() + ")";
      } catch (Exception e) {
        return "String has invalid type (unknown)";
      }
    }
    catch (Exception e) {
      if (EvaluationEnvironment.getSettingsProvider().getToStringExpressionHidesError())
        return "";
      String locMessage = e.getLocalizedMessage();
      return locMessage != null ? locMessage : "";
    }
  }

  /**
   * True if the two values are equal according to {@link #eq(Object, Type, Object, Type)}.
   */
  @Override
  public boolean equals(Object o) {
    Type<T> type = getType();
    T value = getValue();

    // This never throws: any exception from eq is reported as an illegal-state metric, and the
    // answer is false.
    try {
      if (o == null) {
        return false;
      }
      if (!(o instanceof Value)) {
        return false;
      }

      Value other = (Value) o;
      return eq(value, type, other.value, other.getType());
    }
    catch (Exception ex) {
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(
          IllegalStateMetric.GENERIC_ILLEGAL_STATE,
          ex,
          "Unexpected error in Value.equals");

      return false;
    }
  }

  /**
   * Throws an {@link AssertionException} if the values are not equal.
   */
  @ObjectiveCName("assertEquals:")
  public void assertEquals(Object o) {
    assertEquals(o, "");
  }

  /**
   * Throws an {@link AssertionException} if the values are not equal; the path
   * identifies the compared element in the message.
   */
  @Override
  public void assertEquals(Object o, String path) {
    if (o == null) {
      throw new AssertionException(this, null, path, toString(), "null", "Compared Value against null");
    }
    if (!(o instanceof Value)) {
      throw new AssertionException(this, null, path, toString(), o.toString(), "Compared Value against non-Value");
    }
    Value other = (Value) o;
    assertEqualsStorageValues(path, value, type, other.value, other.getType());
  }

  /**
   * Determines if this value is exactly the same as a given value, see
   * {@link #exact(Object, Type, Object, Type)}.
   *
   * @param obj Object to compare
   * @return True if the values are exactly the same
   */
  @ObjectiveCName("isExactly:")
  public boolean exact(Object obj) {
    Type<T> type = getType();
    T value = getValue();

    try {
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof Value)) {
        return false;
      }

      Value other = (Value) obj;
      return exact(value, type, other.value, other.getType());
    }
    catch (Exception ex) {
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(
          IllegalStateMetric.GENERIC_ILLEGAL_STATE,
          ex,
          "Unexpected error in Value.exact");

      return false;
    }
  }

  /**
   * True if the two values are of the same Type and their storage values are
   * structurally equal, as decided by the type's storage.
   * 
   * @param other
   * @return boolean
   */
  @ObjectiveCName("equalsStructurally:")
  public boolean equalsStructurally(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof Value)) {
      return false;
    }
    Type<T> myType = getType();
    T myValue = getValue();
    Value otherValue = (Value) other;

    // The types must be equal; unlike eq, CHARSTRING and STRING never match structurally.
    if (!myType.equals(otherValue.getType())) {
      return false;
    }
    // Shared storage is equal without asking the storage.
    if (myValue == otherValue.getValue()) {
      return true;
    }
    try {
      return getType().getStorage().equalStructurally(myValue, otherValue.getValue());
    } catch (Exception ex) {
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(
          IllegalStateMetric.GENERIC_ILLEGAL_STATE,
          ex,
          "Unexpected error in Value.equalsStructurally");

      return false;
    }
  }

  public int structuralHashCode() {
    return structuralhc(getType(), getValue());
  }

  /**
   * Structural hash code, meant to agree with equalsStructurally.
   *
   * @param type Type to be hashed
   * @param value Value to be hashed.
   *
   * @return The hash code.
   */
  @ObjectiveCName("structuralHCWithType:value:")
  public static int structuralhc(Type type, Object value) {
    if (type == null) {
      return NULL_HASH_CODE;
    }
    return type.getStorage().structuralHash(type, value);
  }

  /**
   * Equality for storage values. There is some (conceptual) whitespace
   * in these comparisons; in particular (1) null and "" are equals and
   * (2) <code>dbl(Double.isNaN()) == null</code>.
   * 
   * @param lhsValue Left hand side value
   * @param lhsType Type of left hand side
   * @param rhsValue Right hand side
   * @param rhsType Reft hand side type
   *
   * @return True if {@code lhs} eq to {@code rhs}.
   */
  @ObjectiveCName("eqLhsStorageValue:lhsType:rhsStorageValue:rhsType:")
  public static boolean eq(Object lhsValue, Type lhsType, Object rhsValue, Type rhsType) {

    // Differing types are tolerated only for CHARSTRING against STRING and LIST_OF_CHARSTRING
    // against LIST_OF_STRING, in either order. Any other mismatch is unequal before the values are
    // looked at.
    if (!equals(lhsType, rhsType)) {
      // Strings and charstrings (and their lists) compare as the same type.
      if (Type.CHARSTRING.equals(lhsType)) {
        if (!Type.STRING.equals(rhsType)) {
          return false;
        }
      } else if (Type.CHARSTRING.equals(rhsType)) {
        if (!Type.STRING.equals(lhsType)) {
          return false;
        }
      } else if (Type.LIST_OF_CHARSTRING.equals(lhsType)) {
        if (!Type.LIST_OF_STRING.equals(rhsType)) {
          return false;
        }
      } else if (Type.LIST_OF_CHARSTRING.equals(rhsType)) {
        if (!Type.LIST_OF_STRING.equals(lhsType)) {
          return false;
        }
      } else {
        return false;
      }
    }

    // Identity covers both sides being null and shared storage, before any list or scalar rule
    // runs.
    if (lhsValue == rhsValue) {
      return true;
    }

    if (lhsType.isListType()) {
      // A null list equals a non-null list only when the other side's type calls that list null.
      if (lhsValue == null && rhsValue == null) {
        return true;
      }
      if (lhsValue == null) {
        return rhsType.isNull(rhsValue);
      }
      if (rhsValue == null) {
        return lhsType.isNull(lhsValue);
      }

      Type lhsTypeOf = lhsType.typeOf();
      Type rhsTypeOf = rhsType.typeOf();
      // Object arrays recurse element by element, so the scalar rules below ("" against null, NaN,
      // Integer.MIN_VALUE, tolerances) apply inside lists too.
      if (lhsValue instanceof Object[] && rhsValue instanceof Object[]) {
        Object[] lhsArray = (Object[]) lhsValue;
        Object[] rhsArray = (Object[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          return false;
        }
        for (int i = 0; i < lhsLength; i++) {
          if (!eq(lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf)) {
            return false;
          }
        }
        return true;
      }

      // Primitive arrays of the same kind compare exactly with Arrays.equals. A double[] list
      // therefore gets no tolerance, unlike Double elements held in an Object[] list.
      if (lhsValue instanceof byte[] && rhsValue instanceof byte[]) {
        return Arrays.equals((byte[]) lhsValue, (byte[]) rhsValue);
      }
      if (lhsValue instanceof short[] && rhsValue instanceof short[]) {
        return Arrays.equals((short[]) lhsValue, (short[]) rhsValue);
      }
      if (lhsValue instanceof int[] && rhsValue instanceof int[]) {
        return Arrays.equals((int[]) lhsValue, (int[]) rhsValue);
      }
      if (lhsValue instanceof long[] && rhsValue instanceof long[]) {
        return Arrays.equals((long[]) lhsValue, (long[]) rhsValue);
      }
      if (lhsValue instanceof boolean[] && rhsValue instanceof boolean[]) {
        return Arrays.equals((boolean[]) lhsValue, (boolean[]) rhsValue);
      }
      if (lhsValue instanceof float[] && rhsValue instanceof float[]) {
        return Arrays.equals((float[]) lhsValue, (float[]) rhsValue);
      }
      if (lhsValue instanceof double[] && rhsValue instanceof double[]) {
        return Arrays.equals((double[]) lhsValue, (double[]) rhsValue);
      }

      // Boxing each element lets the same list compare equal whether it is held as int[] or
      // Object[], or as double[] or Object[].
      if (lhsValue instanceof int[] && rhsValue instanceof Object[]) {
        int[] lhsArray = (int[]) lhsValue;
        Object[] rhsArray = (Object[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          return false;
        }
        for (int i = 0; i < lhsLength; i++) {
          if (!eq(lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf)) {
            return false;
          }
        }
        return true;
      }

      if (lhsValue instanceof Object[] && rhsValue instanceof int[]) {
        Object[] lhsArray = (Object[]) lhsValue;
        int[] rhsArray = (int[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          return false;
        }
        for (int i = 0; i < lhsLength; i++) {
          if (!eq(lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf)) {
            return false;
          }
        }
        return true;
      }

      if (lhsValue instanceof double[] && rhsValue instanceof Object[]) {
        double[] lhsArray = (double[]) lhsValue;
        Object[] rhsArray = (Object[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          return false;
        }
        for (int i = 0; i < lhsLength; i++) {
          if (!eq(lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf)) {
            return false;
          }
        }
        return true;
      }

      if (lhsValue instanceof Object[] && rhsValue instanceof double[]) {
        Object[] lhsArray = (Object[]) lhsValue;
        double[] rhsArray = (double[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          return false;
        }
        for (int i = 0; i < lhsLength; i++) {
          if (!eq(lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf)) {
            return false;
          }
        }
        return true;
      }

      // Any other storage falls back to the private equals. There, primitive arrays of unlike
      // kinds, such as int[] against long[], compare by identity and so are unequal.
      return equals(lhsValue, rhsValue);
    }

    // Null empty string
    if (equals(lhsValue, rhsValue)) {
      return true;
    }
    // "" and null are equal in either order.
    if ("".equals(lhsValue)) {
      if (rhsValue == null) {
        return true;
      }
    } else if ("".equals(rhsValue)) {
      if (lhsValue == null) {
        return true;
      }
    }

    // Null doubles
    if (lhsValue instanceof Double && ((Double) lhsValue).isNaN()) {
      // NaN equals only null here; NaN against NaN already matched above. Against any other value
      // the answer is false, without reaching the tolerance checks.
      return rhsValue == null;
    } else if (rhsValue instanceof Double && ((Double) rhsValue).isNaN()) {
      return lhsValue == null;
    }

    // Null integers
    if (lhsValue instanceof Integer && ((Integer) lhsValue).intValue() == Integer.MIN_VALUE) {
      // Integer.MIN_VALUE follows the same rule: it equals null and itself, and is unequal to
      // everything else with no further checks.
      return rhsValue == null;
    } else if (rhsValue instanceof Integer && ((Integer) rhsValue).intValue() == Integer.MIN_VALUE) {
      return lhsValue == null;
    }

    // Time
    if (Type.TIME.equals(lhsType)) {
      // This is reached only when neither side matched a null rule above. It compares within
      // Tolerance rather than exactly.
      return Tolerance.timeEquals((Integer) lhsValue, (Integer) rhsValue);
    }

    // Timestamp
    if (Type.TIMESTAMP.equals(lhsType)) {
      return Tolerance.timestampEquals((Double) lhsValue, (Double) rhsValue);
    }

    // Timestamp with Timezone
    if (Type.TIMESTAMP_WITH_TZ.equals(lhsType)) {
      TimestampWithTimezone left = (TimestampWithTimezone) lhsValue;
      TimestampWithTimezone right = (TimestampWithTimezone) rhsValue;
      // A null TimestampWithTimezone compares as NaN.
      double lhsd = left != null ? left.getTimestamp() : Double.NaN;
      double rhsd = right != null ? right.getTimestamp() : Double.NaN;
      return Tolerance.timestampEquals(lhsd, rhsd);
    }

    // Doubles
    if (lhsValue instanceof Double && rhsValue instanceof Double) {
      return Tolerance.doubleEquals((Double) lhsValue, (Double) rhsValue);
    }

    // Other unequal storage gets no tolerance, including Integer and other numeric storage that is
    // not Double.
    return false;
  }

  /**
   * Makes a scalar value into a list of one value. A list value is returned as is.
   *
   * @return the value as a list
   */
  @SuppressWarnings("unchecked")
  public Value<T[]> enlist() {
    Type<T> type = getType();

    if (type.isListType()) {
      return (Value<T[]>)this;
    }
    else {
      // The new one-element list holds the same storage object, not a copy.
      T[] single = type.getStorage().newArray(1);
      single[0] = this.value;
      Type listSpecificType = type.listOf();
      return listSpecificType.valueOf(single);
    }
  }

  /**
   * Returns the first element of a list value, the default value for an empty
   * list, or this value if it is a scalar.
   *
   * @return the first element as a scalar value
   */
  @ObjectiveCName("headWithDefaultValue:")
  @SuppressWarnings("unchecked")
  public Value head(Value defaultValue) {
    Type type = getType();
    if (!type.isListType()) {
      return this;
    }

    // An empty list returns defaultValue, which may be null.
    if (getLength() < 1) {
      return defaultValue;
    }

    Type elementType = type.typeOf();
    return elementType.valueOf(getElementAt(0));
  }

  /**
   * This mirrors eq but throws AssertionException, carrying the path of the first mismatch,
   * instead of returning false. Unlike eq, list storage pairs it does not recognize always fail.
   */
  @ObjectiveCName("assertEqualsStorageValuesWithPath:lhsStorageValue:lhsType:rhsStorageValue:rhsType:")
  public static void assertEqualsStorageValues(String path, Object lhsValue, Type lhsType, Object rhsValue, Type rhsType) {
    if (!equals(lhsType, rhsType)) {
      // Strings and charstrings (and their lists) compare as the same type.
      if (Type.CHARSTRING.equals(lhsType)) {
        if (!Type.STRING.equals(rhsType)) {
          throw new AssertionException(
              lhsValue,
              rhsValue,
              path,
              lhsValue.toString(),
              rhsValue.toString(),
              "Type mismatch: " + lhsType + " against " + rhsType
          );
        }
      }
      else if (Type.CHARSTRING.equals(rhsType)) {
        if (!Type.STRING.equals(lhsType)) {
          throw new AssertionException(
              lhsValue,
              rhsValue,
              path,
              lhsValue.toString(),
              rhsValue.toString(),
              "Type mismatch: " + lhsType + " against " + rhsType
          );
        }
      }
      else if (Type.LIST_OF_CHARSTRING.equals(lhsType)) {
        if (!Type.LIST_OF_STRING.equals(rhsType)) {
          throw new AssertionException(
              lhsValue,
              rhsValue,
              path,
              lhsValue.toString(),
              rhsValue.toString(),
              "Type mismatch: " + lhsType + " against " + rhsType
          );
        }
      }
      else if (Type.LIST_OF_CHARSTRING.equals(rhsType)) {
        if (!Type.LIST_OF_STRING.equals(lhsType)) {
          throw new AssertionException(
              lhsValue,
              rhsValue,
              path,
              lhsValue.toString(),
              rhsValue.toString(),
              "Type mismatch: " + lhsType + " against " + rhsType
          );
        }
      }
      else {
        String lhsAsString = lhsValue == null ? "null" : lhsValue.toString();
        String rhsAsString = rhsValue == null ? "null" : rhsValue.toString();
        throw new AssertionException(
            lhsValue,
            rhsValue,
            path,
            lhsAsString,
            rhsAsString,
            "Type mismatch: " + lhsType + " against " + rhsType
        );
      }
    }

    if (lhsType.isListType()) {
      if (lhsValue == null && rhsValue == null) {
        return;
      }
      if (lhsValue == null) {
        if (rhsType.isNull(rhsValue)) {
          return;
        }
        throw new AssertionException(null, rhsValue, path, "null", rhsValue.toString(), "Expect null, received " + rhsValue);
      }
      if (rhsValue == null) {
        if (lhsType.isNull(lhsValue)) {
          return;
        }
        throw new AssertionException(lhsValue, null, path, lhsValue.toString(), "null", "Expect " + lhsValue + ", received null");
      }

      Type lhsTypeOf = lhsType.typeOf();
      Type rhsTypeOf = rhsType.typeOf();
      if (lhsValue instanceof Object[] && rhsValue instanceof Object[]) {
        Object[] lhsArray = (Object[]) lhsValue;
        Object[] rhsArray = (Object[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          throw new AssertionException(
              lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect length " + lhsLength + ", received " + rhsArray.length);
        }
        for (int i = 0; i < lhsLength; i++) {
          // Paths are 1-based: the first element under "row" is reported as "row[1]".
          assertEqualsStorageValues(path + "[" + (i + 1) + "]", lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf);
        }
        return;
      }

      if (lhsValue instanceof byte[] && rhsValue instanceof byte[]) {
        if (Arrays.equals((byte[]) lhsValue, (byte[]) rhsValue)) {
          return;
        }
        throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "byte[] not equal");
      }
      if (lhsValue instanceof short[] && rhsValue instanceof short[]) {
        if (Arrays.equals((short[]) lhsValue, (short[]) rhsValue)) {
          return;
        }
        throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "short[] not equal");
      }
      if (lhsValue instanceof int[] && rhsValue instanceof int[]) {
        if (Arrays.equals((int[]) lhsValue, (int[]) rhsValue)) {
          return;
        }
        throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "int[] not equal");
      }
      if (lhsValue instanceof long[] && rhsValue instanceof long[]) {
        if (Arrays.equals((long[]) lhsValue, (long[]) rhsValue)) {
          return;
        }
        throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "long[] not equal");
      }
      if (lhsValue instanceof boolean[] && rhsValue instanceof boolean[]) {
        if (Arrays.equals((boolean[]) lhsValue, (boolean[]) rhsValue)) {
          return;
        }
        throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "boolean[] not equal");
      }
      if (lhsValue instanceof float[] && rhsValue instanceof float[]) {
        if (Arrays.equals((float[]) lhsValue, (float[]) rhsValue)) {
          return;
        }
        throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "float[] not equal");
      }
      if (lhsValue instanceof double[] && rhsValue instanceof double[]) {
        if (Arrays.equals((double[]) lhsValue, (double[]) rhsValue)) {
          return;
        }
        throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "double[] not equal");
      }

      if (lhsValue instanceof int[] && rhsValue instanceof Object[]) {
        int[] lhsArray = (int[]) lhsValue;
        Object[] rhsArray = (Object[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          throw new AssertionException(
              lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect length " + lhsLength + ", received " + rhsArray.length);
        }
        for (int i = 0; i < lhsLength; i++) {
          assertEqualsStorageValues(path + "[" + (i + 1) + "]", lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf);
        }
        return;
      }

      if (lhsValue instanceof Object[] && rhsValue instanceof int[]) {
        Object[] lhsArray = (Object[]) lhsValue;
        int[] rhsArray = (int[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          throw new AssertionException(
              lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect length " + lhsLength + ", received " + rhsArray.length);
        }
        for (int i = 0; i < lhsLength; i++) {
          assertEqualsStorageValues(path + "[" + (i + 1) + "]", lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf);
        }
        return;
      }

      if (lhsValue instanceof double[] && rhsValue instanceof Object[]) {
        double[] lhsArray = (double[]) lhsValue;
        Object[] rhsArray = (Object[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          throw new AssertionException(
              lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect length " + lhsLength + ", received " + rhsArray.length);
        }
        for (int i = 0; i < lhsLength; i++) {
          assertEqualsStorageValues(path + "[" + (i + 1) + "]", lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf);
        }
        return;
      }

      if (lhsValue instanceof Object[] && rhsValue instanceof double[]) {
        Object[] lhsArray = (Object[]) lhsValue;
        double[] rhsArray = (double[]) rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          throw new AssertionException(
              lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect length " + lhsLength + ", received " + rhsArray.length);
        }
        for (int i = 0; i < lhsLength; i++) {
          assertEqualsStorageValues(path + "[" + (i + 1) + "]", lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf);
        }
        return;
      }
      // Any other combination of list storage fails with an AssertionException that carries no
      // detail.
      throw new AssertionException();
    }

    // Null empty string
    if (!(lhsValue instanceof RecordMap) && equals(lhsValue, rhsValue)) {
      // RecordMap values skip this shortcut and go on to the later checks. A RecordMap that
      // implements AssertEquals is then compared by its own assertEquals.
      return;
    }
    if ("".equals(lhsValue)) {
      if (rhsValue == null) {
        return;
      }
      throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect empty String, received " + rhsValue);
    } else if ("".equals(rhsValue)) {
      if (lhsValue == null) {
        return;
      }
      throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect " + lhsValue + ", received empty String");
    }

    // Null doubles
    if (lhsValue instanceof Double && ((Double) lhsValue).isNaN()) {
      if (rhsValue == null) {
        return;
      }
      throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect Double.NaN, received " + rhsValue);
    } else if (rhsValue instanceof Double && ((Double) rhsValue).isNaN()) {
      if (lhsValue == null) {
        return;
      }
      throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect " + lhsValue + ", received Double.NaN");
    }

    // Null integers
    if (lhsValue instanceof Integer && ((Integer) lhsValue).intValue() == Integer.MIN_VALUE) {
      if (rhsValue == null) {
        return;
      }
      throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect INTEGER_NULL, received " + rhsValue);
    } else if (rhsValue instanceof Integer && ((Integer) rhsValue).intValue() == Integer.MIN_VALUE) {
      if (lhsValue == null) {
        return;
      }
      throw new AssertionException(lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Expect " + lhsValue + ", received INTEGER_NULL");
    }

    // Time
    if (Type.TIME.equals(lhsType)) {
      if (Tolerance.timeEquals((Integer) lhsValue, (Integer) rhsValue)) {
        return;
      }
      throw new AssertionException(lhsValue, rhsValue, path, String.valueOf(lhsValue), String.valueOf(rhsValue), "Time not within tolerance");
    }

    // Timestamp
    if (Type.TIMESTAMP.equals(lhsType)) {
      if (Tolerance.timestampEquals((Double) lhsValue, (Double) rhsValue)) {
        return;
      }
      throw new AssertionException(lhsValue, rhsValue, path, String.valueOf(lhsValue), String.valueOf(rhsValue), "Timestamp not within tolerance");
    }

    // Timestamp with Timezone
    if (Type.TIMESTAMP_WITH_TZ.equals(lhsType)) {
      TimestampWithTimezone left = (TimestampWithTimezone) lhsValue;
      TimestampWithTimezone right = (TimestampWithTimezone) rhsValue;
      double lhsd = left != null ? left.getTimestamp() : Double.NaN;
      double rhsd = right != null ? right.getTimestamp() : Double.NaN;
      if (Tolerance.timestampEquals(lhsd, rhsd)) {
        return;
      }
      throw new AssertionException(
          lhsValue,
          rhsValue,
          path,
          lhsValue != null ? lhsValue.toString() : null,
          rhsValue != null ? rhsValue.toString() : null,
          "Timestamp with timezone not within tolerance");
    }

    // Doubles
    if (lhsValue instanceof Double && rhsValue instanceof Double) {
      if (Tolerance.doubleEquals((Double) lhsValue, (Double) rhsValue)) {
        return;
      }
      throw new AssertionException(
          lhsValue, rhsValue, path, lhsValue.toString(), rhsValue.toString(), "Doubles not within tolerance");
    }

    // A composite value compares itself and reports under the same path.
    if (lhsValue instanceof AssertEquals) {
      ((AssertEquals)lhsValue).assertEquals(rhsValue, path);
      return;
    }

    String lhsString = lhsValue == null ? "null" : lhsValue.toString();
    String rhsString = rhsValue == null ? "null" : rhsValue.toString();

    throw new AssertionException(
        lhsValue, rhsValue, path, lhsString, rhsString,  "Comparison failed " + lhsString + " " + rhsString);
  }

  /**
   * Determines if the two storage values have the same type and are equal, with
   * tolerance only for times, timestamps and doubles. Unlike
   * {@link #eq(Object, Type, Object, Type)}, strings and charstrings differ and
   * null is not equal to "".
   *
   * @param lhsValue Left hand side value
   * @param lhsType Type of left hand side
   * @param rhsValue Right hand side
   * @param rhsType Reft hand side type
   * @return True if {@code lhs} eq to {@code rhs}.
   */
  @ObjectiveCName("isExactlyWithLhsStorageValue:lhsType:rhsStorageValue:rhsType:")
  public static boolean exact(Object lhsValue, Type lhsType, Object rhsValue, Type rhsType) {
    if (!equals(lhsType, rhsType)) {
      return false;
    }

    if (lhsType.isListType()) {
      // Unlike eq, a null list never equals a non-null one, even one its type calls null.
      if ((lhsValue == null) && (rhsValue == null)) {
        return true;
      }
      if ((lhsValue == null) || (rhsValue == null)) {
        return false;
      }

      Type lhsTypeOf = lhsType.typeOf();
      Type rhsTypeOf = rhsType.typeOf();
      if ((lhsValue instanceof Object[]) && (rhsValue instanceof Object[])) {
        Object[] lhsArray = (Object[])lhsValue;
        Object[] rhsArray = (Object[])rhsValue;
        int lhsLength = lhsArray.length;
        if (lhsLength != rhsArray.length) {
          return false;
        }
        for (int i = 0; i < lhsLength; i++) {
          if (!exact(lhsArray[i], lhsTypeOf, rhsArray[i], rhsTypeOf)) {
            return false;
          }
        }
        return true;
      }
      else if ((lhsValue instanceof byte[]) && (rhsValue instanceof byte[])) {
        return Arrays.equals((byte[])lhsValue, (byte[])rhsValue);
      }
      else if ((lhsValue instanceof short[]) && (rhsValue instanceof short[])) {
        return Arrays.equals((short[])lhsValue, (short[])rhsValue);
      }
      else if ((lhsValue instanceof int[]) && (rhsValue instanceof int[])) {
        return Arrays.equals((int[])lhsValue, (int[])rhsValue);
      }
      else if ((lhsValue instanceof long[]) && (rhsValue instanceof long[])) {
        return Arrays.equals((long[])lhsValue, (long[])rhsValue);
      }
      else if ((lhsValue instanceof boolean[]) && (rhsValue instanceof boolean[])) {
        return Arrays.equals((boolean[])lhsValue, (boolean[])rhsValue);
      }
      else if ((lhsValue instanceof float[]) && (rhsValue instanceof float[])) {
        return Arrays.equals((float[])lhsValue, (float[])rhsValue);
      }
      else if ((lhsValue instanceof double[]) && (rhsValue instanceof double[])) {
        return Arrays.equals((double[])lhsValue, (double[])rhsValue);
      }

      // Mixed storage forms, such as int[] against Object[], are never exact.
      return false;
    } else {
      // There are no rules here for "" against null, NaN or Integer.MIN_VALUE. Times, timestamps
      // and doubles still compare within tolerance.
      if (equals(lhsValue, rhsValue)) {
        return true;
      }

      // Time
      if (Type.TIME.equals(lhsType)) {
        return Tolerance.timeEquals((Integer)lhsValue, (Integer)rhsValue);
      }

      // Timestamp
      if (Type.TIMESTAMP.equals(lhsType)) {
        return Tolerance.timestampEquals((Double)lhsValue, (Double)rhsValue);
      }

      // Timestamp with Timezone
      if (Type.TIMESTAMP_WITH_TZ.equals(lhsType)) {
        TimestampWithTimezone left = (TimestampWithTimezone)lhsValue;
        TimestampWithTimezone right = (TimestampWithTimezone)rhsValue;
        double lhsd = (left != null) ? left.getTimestamp() : Double.NaN;
        double rhsd = (right != null) ? right.getTimestamp() : Double.NaN;
        return Tolerance.timestampEquals(lhsd, rhsd);
      }

      // Doubles
      if ((lhsValue instanceof Double) && (rhsValue instanceof Double)) {
        return Tolerance.doubleEquals((Double)lhsValue, (Double)rhsValue);
      }

      return false;
    }
  }

  /**
   * Null-safe equals that compares object and byte arrays by content.
   * 
   * @param lhs Left-hand Side
   * @param rhs Right-hand Side
   * @return True of {@code lhs} equal to {@code rhs}.
   */
  private static boolean equals(Object lhs, Object rhs) {
    if (lhs == rhs) {
      return true;
    } else if (lhs == null) {
      return false;
    }

    // Object arrays compare each element with equals, so nested Values use the loose Value.equals.
    // byte[] compares by content, and every other primitive array compares only by identity.
    if ((lhs instanceof Object[]) && (rhs instanceof Object[])) {
      return Arrays.equals((Object[]) lhs, (Object[]) rhs);
    } else if ((lhs instanceof byte[]) && (rhs instanceof byte[])) {
      return Arrays.equals((byte[]) lhs, (byte[]) rhs);
    }
    return lhs.equals(rhs);
  }

  /**
   * Hash code of the type and storage value, see {@link #hc(Type, Object)}.
   */
  @Override
  public int hashCode() {
    // eq treats "" as null and compares times, timestamps and doubles within tolerance. Hash codes
    // from the storage must agree for every pair eq accepts, or hashed collections will miss
    // matches.
    return hc(getType(), getValue());
  }

  /**
   * Type and Value hash code.
   * 
   * @param type Type of hash code
   * @param value Value of hash code
   *
   * @return Hash code
   */
  @ObjectiveCName("hcForType:value:")
  public static int hc(Type type, Object value) {
    if (type == null) {
      return NULL_HASH_CODE;
    }
    return type.getStorage().hash(type, value);
  }

  /**
   * Returns the inner value as a double.
   */
  @Override
  public double doubleValue() {
    return type.getStorage().doubleValue(value, type);
  }

  @Override
  public float floatValue() {
    // This narrows the double, so magnitudes beyond float range become infinity.
    return (float) doubleValue();
  }

  @Override
  public int intValue() {
    return type.getStorage().intValue(value, type);
  }

  @Override
  public long longValue() {
    return type.getStorage().longValue(value, type);
  }

  /**
   * Yields the boolean value as decided by the type's storage.
   */
  public boolean booleanValue() {
    return type.getStorage().booleanValue(value, type);
  }

  /**
   * Used to turn a k date into a java date.
   */
  private Date dateValue(Integer date) {
    return Cast.toJavaDate(date);
  }

  /**
   * Used to turn a k timestamp into a java timestamp.
   */
  private Date dateValue(Double ts) {
    return DateTimeUtils.toJavaTimestamp(ts);
  }

  /**
   * Update a value with a value.
   * 
   * @param indices indices to insert at
   * @param value value to insert
   * @param session session with which to retrieve Type code
   * @return the modified value
   */
  @SuppressWarnings("unchecked")
  @ObjectiveCName("updateWithSession:assignValue:indices:")
  public <O> Value<O> update(Session session, Value value, Value[] indices) throws InvalidTypeException {
    if (indices == null) {
      // With no indices, the assigned value replaces this one outright and this value is ignored.
      return value;
    }
    return update(indices, value, UpdateMode.DEFAULT, session);
  }

  public Value update(Value[] idx, Value assignValue, UpdateMode updateMode, Session session) {
    return getType().getStorage().update(this, idx, assignValue, updateMode, session);
  }

  public Value dereference() {
    return dereference(this, true);
  }
  
  public Value dereferenceNoNullCast() {
    return dereference(this, false);
  }

  /**
   * Follows context references until a value that is not a context reference, or one that
   * wraps a {@link SaveTarget}, is reached. Throws on a self-reference or when the reference
   * chain is too deep.
   */
  private static Value dereference(Value value, boolean honorNullCasting) {
    int count = 0;
    ContextReference prev = null;

    while (value != null && Type.CONTEXT_REFERENCE.equals(value.getType())) {
      ContextReference ref = (ContextReference) value.getValue();

      // Only a reference that resolves directly to itself is caught here. A cycle through two or
      // more references runs until the count limit below.
      if (ref == prev) {
        throw new AppianRuntimeException(ErrorCode.CANNOT_DEREFERENCE_SELF_REFERENCE);
      }

      // A SaveTarget reference is returned as is, still wrapped in its context-reference value,
      // and is not resolved.
      if (ref instanceof SaveTarget) {
        return value;
      }

      value = honorNullCasting ? ref.dereference() : ref.dereferenceNoNullCast();
      prev = ref;

      // The count rises after each dereference and the test is >=, so the 100000th step throws
      // even if it produced a plain value. At most 99999 levels resolve.
      if (++count >= MAX_DEREFERENCE_COUNT) {
        throw new AppianRuntimeException(ErrorCode.CANNOT_DEREFERENCE_TOO_MANY_LEVELS, String.valueOf(MAX_DEREFERENCE_COUNT));
      }
    }

    return value;
  }

  /**
   * Creates a value, defaulting to the default session (used
   *        for user and datetime defaults). Deprecated since a
   *        new session-specific value should be used with
   *        {@link #valueOf(Session, Object)}
   *
   * @param o the Java tuple or primitive
   *
   * @return the storage value
   */
  @Deprecated
  public static Value valueOf(Object o) {
    return valueOf(DefaultSession.getDefaultSession(), o);
  }

  /**
   * Creates a value from a Java object. Collections and arrays are converted
   * element by element and then condensed into a list.
   *
   * @param session the user timezone session
   * @param o the Java tuple or primitive
   *
   * @return the storage value
   */
  @ObjectiveCName("valueOfSession:storageObject:")
  public static Value valueOf(Session session, Object o) {
    if (o == null) {
      return Value.getNull();
    }
    // An existing Value is returned unchanged rather than rewrapped, so it keeps its type.
    if (o instanceof Value) {
      return (Value) o;
    }

    if (o instanceof String) {
      return Type.STRING.valueOf((String) o);
    } else if (o instanceof Number) {
      // Only Double and Integer keep their own types here. Every other Number not listed below,
      // such as Long, Float, Short, Byte or BigDecimal, becomes DOUBLE, so a long beyond 2^53 may
      // lose precision. The with-timezone types are matched only inside this Number branch.
      if (o instanceof Double)
        return Type.DOUBLE.valueOf((Double) o);
      if (o instanceof Integer)
        return Type.INTEGER.valueOf((Integer) o);
      if (o instanceof Complex)
        return Type.COMPLEX.valueOf((Complex) o);
      if (o instanceof Fraction)
        return Type.FRACTION.valueOf((Fraction) o);
      if (o instanceof DateWithTimezone)
        return Type.DATE_WITH_TZ.valueOf((DateWithTimezone) o);
      if (o instanceof TimestampWithTimezone)
        return Type.TIMESTAMP_WITH_TZ.valueOf((TimestampWithTimezone) o);
      return Type.DOUBLE.valueOf(((Number) o).doubleValue());
    } else if (o instanceof Date) {
      // java.sql.Date and java.sql.Time extend java.util.Date, so they must be tested before the
      // generic case. java.sql.Timestamp falls through to TIMESTAMP.
      if (o instanceof java.sql.Date) {
        final java.sql.Date date = (java.sql.Date)o;
        int value = toKDate(date.getTime());
        return Type.DATE.valueOf(value);
      } else if (o instanceof java.sql.Time) {
        final java.sql.Time time = (java.sql.Time)o;
        int value = toKTime(time);
        return Type.TIME.valueOf(value);
      } else {
        Date ts = (Date) o;
        double value = toKTimestamp(ts.getTime());
        return Type.TIMESTAMP.valueOf(value);
      }
    } else if (o instanceof Variant) {
      return Type.VARIANT.valueOf((Variant) o);
    } else if (o instanceof com.torneno.core.data.Record) {
      com.torneno.core.data.Record rec = (com.torneno.core.data.Record) o;
      return rec.getType().valueOf(o);
    } else if (o instanceof Dictionary) {
      return Type.DICTIONARY.valueOf((Dictionary) o);
    } else if (o instanceof ImmutableDictionary) {
      return Type.MAP.valueOf((com.torneno.core.data.ImmutableDictionary) o);
    } else if (o instanceof Range) {
      return Type.RANGE.valueOf((Range) o);
    } else if (o instanceof Map) {
      // Keys become strings via toString, and a null key stays null. Each value is converted
      // recursively and wrapped in a Variant. Entries follow the map's own iteration order.
      Map map = (Map) o;
      Set<Map.Entry> entries = map.entrySet();

      int length = entries.size();
      List<String> keys = new ArrayList<>(length);
      List<Variant> values = new ArrayList<>(length);

      for (Map.Entry entry : entries) {

        Object keyObject = entry.getKey();
        keys.add(keyObject != null ? keyObject.toString() : null);

        values.add(new Variant(Value.valueOf(session, entry.getValue())));
      }

      return Type.DICTIONARY.valueOf(new Dictionary(
          keys.toArray(new String[0]),
          values.toArray(new Variant[0])));
    }

    // Of the branches above, only the Map branch uses the session, and it passes it on as is. From
    // here on, a null session is replaced with the default.
    if (session == null) {
      session = DefaultSession.getDefaultSession();
    }

    if (o instanceof Collection) {
      Collection collection = (Collection) o;
      Iterator i = collection.iterator();
      List<Value> values = new ArrayList<>();
      while (i.hasNext()) {
        Value v = Value.valueOf(session, i.next());
        values.add(v);
      }

      return Condense.condenseList(values.toArray(new Value[0]), session);

    } else if (o instanceof Object[]) {
      Object[] array = (Object[]) o;
      int length = array.length;
      List<Value> values = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        values.add(Value.valueOf(session, array[i]));
      }
      return Condense.condenseList(values.toArray(new Value[0]), session);

    } else if (o instanceof byte[]) {
      // byte[], short[], long[] and float[] elements box to Byte, Short, Long and Float, which the
      // Number branch turns into DOUBLE. int[] gives INTEGER elements and boolean[] gives BOOLEAN
      // elements.
      byte[] array = (byte[]) o;
      int length = array.length;
      List<Value> values = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        values.add(Value.valueOf(session, array[i]));
      }
      return Condense.condenseList(values.toArray(new Value[0]), session);

    } else if (o instanceof short[]) {
      short[] array = (short[]) o;
      int length = array.length;
      List<Value> values = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        values.add(Value.valueOf(session, array[i]));
      }
      return Condense.condenseList(values.toArray(new Value[0]), session);

    } else if (o instanceof int[]) {
      int[] array = (int[]) o;
      int length = array.length;
      List<Value> values = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        values.add(Value.valueOf(session, array[i]));
      }
      return Condense.condenseList(values.toArray(new Value[0]), session);

    } else if (o instanceof long[]) {
      long[] array = (long[]) o;
      int length = array.length;
      List<Value> values = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        values.add(Value.valueOf(session, array[i]));
      }
      return Condense.condenseList(values.toArray(new Value[0]), session);

    } else if (o instanceof boolean[]) {
      boolean[] array = (boolean[]) o;
      int length = array.length;
      List<Value> values = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        values.add(Value.valueOf(session, array[i]));
      }
      return Condense.condenseList(values.toArray(new Value[0]), session);

    } else if (o instanceof float[]) {
      float[] array = (float[]) o;
      int length = array.length;
      List<Value> values = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        values.add(Value.valueOf(session, array[i]));
      }
      return Condense.condenseList(values.toArray(new Value[0]), session);

    } else if (o instanceof double[]) {
      double[] array = (double[]) o;
      int length = array.length;
      List<Value> values = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        values.add(Value.valueOf(session, array[i]));
      }
      return Condense.condenseList(values.toArray(new Value[0]), session);
    } else if (o instanceof Type) {
      return Type.TYPE.valueOf((Type) o);
    } else if (o instanceof PortableTypedValue) {
      return API.typedValueToValue((PortableTypedValue) o);
    } else if (o instanceof Boolean) {
      return Type.BOOLEAN.valueOf(((Boolean) o) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
    }
    else if (o instanceof Enum) {
      return Type.STRING.valueOf(((Enum) o).name());
    }

    // Any object not matched above is handed to the environment's value object.
    return EvaluationEnvironment.getValueObject().valueFromObject(session, o);
  }

  /**
   * An expression of the language that gives back this value.
   *
   * @see ConvertToAppianExpression#of(Value, AppianScriptContext)
   */
  public String toExpression(AppianScriptContext context) {
    return ConvertToAppianExpression.of(this, context);
  }

  /**
   * @param simplifyMask the printer options, as for ConvertToAppianExpression
   */
  public String toExpression(int simplifyMask, AppianScriptContext context) {
    return ConvertToAppianExpression.of(this, simplifyMask, context);
  }

  /**
   * One list value of the values, of the narrowest type that holds them all.
   *
   * @see Condense#condenseList(Value[], Session)
   */
  public static Value condenseList(Value[] body, Session session) {
    return Condense.condenseList(body, session);
  }

  /**
   * Casts this value into the requested type.
   *
   * @param session the session
   * @param type the wanted type
   *
   * @return the correctly parameterized value
   */
  @SuppressWarnings("unchecked")
  @ObjectiveCName("castWithSession:toClass:")
  public <T> T cast(Session session, Class<T> type) throws ValueObjectRuntimeException {
    Value v = this;
    // Variants are unwrapped first, so a null inside a variant is caught by the null check and the
    // cast sees the inner value.
    while (v.getValue() instanceof Variant) {
      v = ((Variant) v.getValue());
    }
    if (v.isNull()) {
      // Primitive classes cannot hold null, so a null value maps to fixed values instead. byte
      // gives -128 (0x80), short -32768 (0x8000), long Long.MIN_VALUE, int and double the
      // Constants null objects, and boolean false. Every other class gets null.
      if (type == int.class)
        return (T) Constants.INTEGER_NULL_OBJECT;
      if (type == double.class)
        return (T) Constants.DOUBLE_NULL_OBJECT;
      if (type == boolean.class)
        return (T) Boolean.valueOf(false);
      if (type == byte.class)
        return (T) Byte.valueOf((byte) 0x80);
      if (type == short.class)
        return (T) Short.valueOf((short) 0x8000);
      if (type == long.class)
        return (T) Long.valueOf(Long.MIN_VALUE);
      return null;
    }

    if (type == String.class) {
      String s = Type.STRING.castStorage(v, session);
      return (T) s;
    } else if (type == Integer.class) {
      Integer i = Type.INTEGER.castStorage(v, session);
      return (T) i;
    } else if (type == Long.class) {
      // Longs go through DOUBLE, and longValue truncates toward zero: 2.9 gives 2 and -2.9 gives
      // -2. Integers beyond 2^53 may not survive exactly.
      Double d = Type.DOUBLE.castStorage(v, session);
      return ((T) Long.valueOf(d.longValue()));
    } else if (type == Short.class) {
      // The narrowing keeps the low bits: an integer 70000 becomes the short 4464.
      Integer i = Type.INTEGER.castStorage(v, session);
      return (T) Short.valueOf(i.shortValue());
    } else if (type == Byte.class) {
      // The narrowing keeps the low bits: an integer 300 becomes the byte 44.
      Integer i = Type.INTEGER.castStorage(v, session);
      return (T) Byte.valueOf(i.byteValue());
    } else if (type == Character.class) {
      String s = Type.STRING.castStorage(v, session);
      // An empty string yields the character 0 rather than throwing.
      return (T) Character.valueOf(s.length() == 0 ? 0 : s.charAt(0));
    } else if (type == Range.class) {
      Range r = Type.RANGE.castStorage(v, session);
      return (T) r;
    } else if (type == Complex.class) {
      Complex i = Type.COMPLEX.castStorage(v, session);
      return (T) i;
    } else if (type == Fraction.class) {
      Fraction i = Type.FRACTION.castStorage(v, session);
      return (T) i;
    } else if (type == DateWithTimezone.class) {
      DateWithTimezone i = Type.DATE_WITH_TZ.castStorage(v, session);
      return (T) i;
    } else if (type == TimestampWithTimezone.class) {
      TimestampWithTimezone i = Type.TIMESTAMP_WITH_TZ.castStorage(v, session);
      return (T) i;
    }

    return EvaluationEnvironment.getValueObject().cast(session, type, v);
  }

  private static int toKDate(long msSince1970) {
    // This floors rather than truncates, so an instant before day 0 lands on the earlier day. For
    // example, -1 ms gives -23741.00000001, which floors to -23742, while an int cast would give
    // -23741.
    return (int) Math.floor(toKTimestamp(msSince1970));
  }

  /**
   * Converts Java epoch milliseconds to a fractional day count on the internal timestamp scale.
   */
  private static double toKTimestamp(long javaTimestamp) {
    // 8.64E07 is the number of milliseconds in a day, so the result is a fractional day count
    // shifted by 23741 days. For example, 0 ms gives -23741.0 and 43,200,000 ms (half a day) gives
    // -23740.5.
    return javaTimestamp / 8.64E07 - 23741.0;
  }


  /**
   * Converts a jdbc time to a K-time. Only the time component is used.
   *
   * @param o the time to convert
   */
  private static int toKTime(Time o) {
    return toKTime(o.getTime());
  }

  /**
   * Converts a J time to a K-time.
   *
   * @param msSince1970 the time in millis since Jan 1st, 1970
   *
   * @return the K time
   */
  private static int toKTime(long msSince1970) {
    return DateTimeUtils.normalizeTime(msSince1970);
  }

  /**
   * Compares this Value's storage value to {@code value}.
   *
   * Equal values return 0; values of the same type are compared by their
   * storage, values of different types by type id.
   */
  @Override
  public int compareTo(Value o) {
    // Quick equals check
    if (equals(o)) {
      // Values that eq accepts, such as "" against a null string or doubles within tolerance,
      // compare as 0 before any ordering, so the ordering agrees with equals.
      return 0;
    }

    Type otype = o.getType();
    Type<T> type = getType();

    // A null type sorts before any typed value, and two null types are equal.
    if (otype == null || type == null) {
      if (otype == type) {
        return 0;
      } else if (type == null) {
        return -1;
      } else {
        return 1;
      }
    }

    if (otype.equals(type)) {
      return otype.getStorage().compareToStorageValueSameType(getValue(), o.getValue());
    } else {
      // Values of different types are ordered by type id alone: any value of id 1 sorts before any
      // value of id 3, whatever the storage.
      return handleMismatchedTypes(type.getTypeId(), otype.getTypeId());
    }
  }

  /**
   * Compares this Value's storage value to {@code value}, ignoring case.
   *
   * Equal values return 0; values of the same type are compared by their
   * storage, values of different types by type id.
   */
  @ObjectiveCName("caseInsensitiveCompareToValue:")
  public int compareToIgnoreCase(Value o) {
    // Quick equals check
    if (equals(o)) {
      return 0;
    }

    Type otype = o.getType();
    Type<T> type = getType();

    if (otype == null || type == null) {
      if (otype == type) {
        return 0;
      } else if (type == null) {
        return -1;
      } else {
        return 1;
      }
    }

    if (otype.equals(type)) {
      return otype.getStorage().compareToStorageValueSameTypeCaseInsensitive(getValue(), o.getValue());
    } else {
      return handleMismatchedTypes(type.getTypeId(), otype.getTypeId());
    }
  }

  /**
   * Equal ids give 0 even though the types compared unequal.
   */
  private int handleMismatchedTypes(long typeid, long otypeid) {
    if (typeid < otypeid) {
      return -1;
    } else if (typeid > otypeid) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * A simple assignment of this value to a variable with no modification -- the operator will
   * be the {@link Lex.Token#ASSIGN} operation.
   * 
   * @param variable variable identifier
   * @return an assignment marker
   */
  @ObjectiveCName("assignToVariable:")
  public Assignment assign(Id variable) {
    return new Assignment(this, variable);
  }

  /**
   * A simple assignment of this value to a variable with an operation.
   * 
   * @param variable variable identifier
   * @return an assignment marker
   */
  @ObjectiveCName("assignToVariable:operator:")
  public Assignment assign(Id variable, Lex.Token operator) {
    return new Assignment(this, variable, operator);
  }

  /**
   * An assignment of this value to a variable with an operation.
   * 
   * @param variable variable identifier
   * @return an assignment marker
   */
  @ObjectiveCName("assignToVariable:operator:indices:")
  public Assignment assign(Id variable, Lex.Token operator, Value... indices) {
    return new Assignment(this, AnnotationList.valueOf(), variable, operator, indices);
  }

  /**
   * An assignment of this value to a variable with an operation.
   * 
   * @param variable variable identifier
   * @return an assignment marker
   */
  @ObjectiveCName("annotations:assignToVariable:operator:indices:")
  public Assignment assign(AnnotationList annotations, Id variable, Lex.Token operator, Value... indices) {
    return new Assignment(this, annotations, variable, operator, indices);
  }

  @ObjectiveCName("keyword")
  public String getKeyword() {
    return null;
  }

  /**
   * Returns the memory weight of the storage value, computed once and then cached.
   */
  @ObjectiveCName("memoryWeight")
  public long getMemoryWeight() {
    // The cache is neither volatile nor locked, so racing threads may each compute the weight. A
    // storage weight of -1 equals NOT_INITIALIZED and would be recomputed on every call.
    if (memoryWeight == NOT_INITIALIZED) {
      memoryWeight = getType().getStorage().getMemoryWeight(getStorageValue());
    }
    return memoryWeight;
  }

  @ObjectiveCName("memoryWeightOf:")
  public static long getMemoryWeight(Value value) {
    return value == null ? 0L : value.getMemoryWeight();
  }

  public boolean isComposablySerialized() {
    return type.getStorage().isComposablySerialized();
  }

  public boolean containsOnlyLambdas() {
    return type.getStorage().containsOnlyLambdas(getValue());
  }

  public boolean containsNonExternalizableType() {
    return getNonExternalizableType().isPresent();
  }

  @ObjectiveCName("nonExternalizableType")
  public Optional<Type> getNonExternalizableType() {
    // This is an unsynchronized lazy fill: racing threads may each compute the result, and
    // volatile publishes the finished Optional. The null check works only because an absent result
    // is an empty Optional, never null.
    if (nonExternalizableType == null) {
      nonExternalizableType = type.getStorage().getNonExternalizableType(getValue(), getType());
    }
    return nonExternalizableType;
  }

  @ObjectiveCName("nonPluginType")
  public Optional<Type> getNonPluginType() {
    if (nonPluginType == null) {
      // This fills lazily, like the non-externalizable cache: null means not computed, and an
      // empty Optional means none found.
      nonPluginType = type.getStorage().getNonPluginType(getValue(), getType());
    }
    return nonPluginType;
  }

  /**
   * A value marked as assigned to an identifier, with an optional assignment
   * operator, indices and annotations.
   */
  public static class Assignment extends Value implements AnnotationProvider {
    private static final long serialVersionUID = -6202857550396331470L;
    private static final AnnotationList EMPTY_ANNOTATIONS = AnnotationList.valueOf();
    private final Id id;
    private final Lex.Token operator;
    private final Value[] indices;
    private final AnnotationList annotations;

    @ObjectiveCName("initWithValue:id:")
    Assignment(Value value, Id id) {
      this(value, AnnotationList.valueOf(), id, Lex.Token.ASSIGN, null);
    }

    @ObjectiveCName("initWithValue:id:operator:")
    Assignment(Value value, Id id, Lex.Token operator) {
      this(value, AnnotationList.valueOf(), id, operator, null);
    }

    @ObjectiveCName("initWithValue:id:operator:indices:")
    Assignment(Value value, Id id, Lex.Token operator, Value[] indices) {
      this(value, AnnotationList.valueOf(), id, operator, indices);
    }

    @ObjectiveCName("initWithValue:annotations:id:operator:indices:")
    Assignment(Value value, AnnotationList annotations, Id id, Lex.Token operator, Value[] indices) {
      // This copies the wrapped value's type and storage reference. Its cached hash, weight and
      // type checks are not carried over.
      super(value);
      this.annotations = annotations != null ? annotations : EMPTY_ANNOTATIONS;
      this.id = id;
      // Without an id, both operator and indices are dropped. Without an operator, indices are
      // dropped. A non-assignment operator throws.
      if (id != null) {
        this.operator = operator;
        if (operator != null) {
          if (operator.isAssignment()) {
            this.indices = indices;
          } else {
            throw new IllegalArgumentException("Operator must be assignment operator");
          }
        } else {
          this.indices = null;
        }
      } else {
        this.operator = null;
        this.indices = null;
      }
    }

    @ObjectiveCName("hasAnnotationKey:")
    public boolean hasAnnotation(String key) {
      return annotations.hasAnnotation(key);
    }

    @ObjectiveCName("hasActorAnnotation:")
    public boolean hasAnnotation(ActorAnnotation actorAnnotation) {
      return annotations.hasAnnotation(actorAnnotation.getKey());
    }

    @ObjectiveCName("getAnnotationKey:")
    public Annotation getAnnotation(String key) {
      return annotations.getAnnotationOrNull(key);
    }

    @ObjectiveCName("getActorAnnotation:")
    public Annotation getAnnotation(ActorAnnotation actorAnnotation) {
      return annotations.getAnnotationOrNull(actorAnnotation);
    }

    public boolean hasIndices() {
      return indices != null && indices.length > 0;
    }

    /**
     * @return the identifier
     */
    public Id getId() {
      return id;
    }

    /**
     * @return the operator
     */
    @ObjectiveCName("operator")
    public Lex.Token getOperator() {
      return operator;
    }

    /**
     * @return the indices
     */
    @ObjectiveCName("indices")
    public Value[] getIndices() {
      return indices;
    }

    @Override
    @ObjectiveCName("annotations")
    public AnnotationList getAnnotations() {
      return annotations;
    }

    @Override
    public String getKeyword() {
      // Only a plain assignment with no indices can serve as a parameter keyword.
      if (operator != null && !operator.isAssignment()) {
        throw new IllegalArgumentException("Operator must be assignment operator, found [" + operator + "]");
      }
      if (indices != null && indices.length > 0) {
        throw new IllegalArgumentException("Cannot specify indices for parameter keyword");
      }
      return id.getOriginalKey();
    }

    @Override
    public String toString() {
      // Builds the id, each index in brackets, the operator text and then the value text. With no
      // id, only the value text is written.
      StringBuilder sb = new StringBuilder();
      if (id != null) {
        sb.append(id);

        if (indices != null) {
          int length = indices.length;
          for (int i = 0; i < length; i++) {
            sb.append('[');
            sb.append(indices[i]);
            sb.append(']');
          }
        }
        if (operator != null) {
          sb.append(operator.getText());
        }
      }
      sb.append(super.toString());
      return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
      // Only the wrapped value is compared, so assignments of the same value to different ids are
      // equal and hash alike.
      return super.equals(obj);
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }

    @Override
    public int compareTo(Object other) {
      // This overrides the raw Comparable, so a non-Value argument throws ClassCastException.
      return super.compareTo((Value) other);
    }
  }

  public static enum CalendarPosition {
    EXACT,
    MIDNIGHT,
    ONE_MINUTE_BEFORE_MIDNIGHT
  }

  /**
   * Converts this date or timestamp value into a Java calendar in the working calendar's time zone,
   * defaulting to GMT.
   *
   * @param cal the working calendar
   * @param calendarPosition the position relative to a day boundary
   * @return the calendar, or null if this value is null
   */
  @ObjectiveCName("calendarDateOfCalendar:position:")
  public Calendar calendarDateOf(PortableWorkingCalendar cal, CalendarPosition calendarPosition) {
    String tzId = cal.getTimeZoneId();
    // A null or empty zone id falls back to GMT.
    if (tzId == null || "".equals(tzId)) {
      tzId = "GMT";
    }
    TimeZone tz = ImmutableTimeZone.getTimeZoneOrGMT(tzId);

    return calendarDateOf(cal, tz, calendarPosition);

  }

  /**
   * This method converts this value into a Java calendar object in the given time zone.
   * @param cal  The working calendar.
   * @param tz   The time zone of the resulting calendar.
   * @param calendarPosition The method advances time to the requested position relative to a day boundary.
   * @return A {@link Calendar} that represents the day time
   */
  @ObjectiveCName("calendarDateOfCalendar:timeZone:position:")
  private Calendar calendarDateOf(PortableWorkingCalendar cal, TimeZone tz, CalendarPosition calendarPosition) {
    if (isNull()) {
      return null;
    }
    else {
      Date date = null;

      if (Type.DATE.equals(getType())) {
        date = Cast.toJavaDate((Integer) this.getValue());
      } else if (Type.TIMESTAMP.equals(getType())) {
        date = Cast.toJavaTimestamp((Double) this.getValue());
      } else if (Type.DATE_WITH_TZ.equals(getType())) {
        DateWithTimezone ts = (DateWithTimezone) this.getValue();
        date = Cast.toJavaTimestamp(Double.valueOf(ts.doubleValue()));
      } else if (Type.TIMESTAMP_WITH_TZ.equals(getType())) {
        TimestampWithTimezone ts = (TimestampWithTimezone) this.getValue();
        date = Cast.toJavaTimestamp(Double.valueOf(ts.doubleValue()));
      } else {
        // Any other type is read as Double timestamp storage; other storage throws
        // ClassCastException.
        date = Cast.toJavaTimestamp((Double) this.getValue());
      }

      Calendar cal1 = DatetimeAddition.addCalendar(date, tz);
      // Positions apply in the target zone. MIDNIGHT gives 00:00:00.000 and
      // ONE_MINUTE_BEFORE_MIDNIGHT gives 23:59:00.000 of the same calendar day; seconds are
      // zeroed, so the latter is not 23:59:59.
      switch (calendarPosition) {
        case MIDNIGHT:
          cal1.set(Calendar.HOUR_OF_DAY, 0); // Reset to the time of exact midnight.
          cal1.set(Calendar.MINUTE, 0);
          cal1.set(Calendar.SECOND, 0);
          cal1.set(Calendar.MILLISECOND, 0);
          break;
        case ONE_MINUTE_BEFORE_MIDNIGHT:
          cal1.set(Calendar.HOUR_OF_DAY, 23); // Set to 23:59, one minute before midnight.
          cal1.set(Calendar.MINUTE, 59);
          cal1.set(Calendar.SECOND, 0);
          cal1.set(Calendar.MILLISECOND, 0);
          break;
        case EXACT: // fall through
        default:
          break;
      }
      return cal1;
    }
  }

  /**
   * Converts this value to its external form: charstrings become strings, values with
   * time zones lose them, deprecated user ids become usernames, other types are cast to
   * their external type, and null strings are normalized to empty strings.
   *
   * @param session Session
   * @return Result Value
   */
  @ObjectiveCName("externalWithSession:")
  public Value external(Session session) {
    Type<T> type = getType();
    T value = getValue();

    if (Type.NULL.equals(type)) {
      // The NULL type becomes an empty STRING, so an external value is never of type NULL.
      return Type.STRING.valueOf("");
    } else if (Type.CHARSTRING.equals(type)) {
      // Charstrings are rewrapped as STRING sharing the same storage, and they return before
      // normalize, so null entries in a charstring list stay null.
      return new Value<String>(Type.STRING, (String) value);
    } else if (Type.LIST_OF_CHARSTRING.equals(type)) {
      return new Value<String[]>(Type.LIST_OF_STRING, (String[]) value);
    } else if (Type.TIMESTAMP_WITH_TZ.equals(type)) {
      // If a with-timezone or user-id cast fails, the value falls through to the generic
      // external-type cast below.
      try {
        return Type.TIMESTAMP.cast(this, session);
      } catch (InvalidTypeException ignore) {
        // ok
      }
     } else if (Type.DATE_WITH_TZ.equals(type)) {
       try {
         return Type.DATE.cast(this, session);
       } catch (InvalidTypeException ignore) {
         // ok
       }
    } else if(Type.DEPRECATED_USERID.equals(type)) {
      try {
        return Type.USERNAME.cast(this, session);
      } catch (InvalidTypeException ignore) {
        // ok
      }
    } else if(Type.LIST_OF_DEPRECATED_USERID.equals(type)) {
      try {
        return Type.LIST_OF_USERNAME.cast(this, session);
      } catch (InvalidTypeException ignore) {
        // ok
      }
    }

    Type externalType = type.getExternalType();
    if (!type.equals(externalType)) {
      Value v = externalType.cast(this, session);
      // The cast result is normalized too, so null strings coming out of the external cast also
      // become "".
      return v.normalize();
    }

    return normalize();
  }

  private Value normalize() {
    Type type = getType();
    T value = getValue();
    
    try {
      // Only a null scalar string becomes ""; a list of strings whose storage is null is left as
      // is.
      if (value == null) {
        if (Type.isOneOf(type, Type.STRING, Type.CHARSTRING, Type.USERNAME)) {
          return type.valueOf("");
        }
      } else if (Type.isOneOf(type, Type.LIST_OF_STRING, Type.LIST_OF_CHARSTRING, Type.LIST_OF_USERNAME)) {
        // This is copy-on-write: the storage array is cloned at the first null only. ["a", null]
        // becomes a new ["a", ""] while the original array stays untouched, and with no nulls this
        // value itself is returned.
        String[] array = (String[])value;
        boolean newArray = false;
        for (int i = 0; i < array.length; i++) {
          if (array[i] == null) {
            if (!newArray) {
              array =  cloneArray(array);
              newArray = true;
            }
            array[i] = "";
          }
        }
        if (newArray) {
          return type.valueOf(array);
        }
      }
    } catch (InvalidTypeException badCast) {
      // No problem, shouldn't be hit
    }
    return this;
  }

  @ObjectiveCName("cloneArray:")
  private String[] cloneArray(String[]original) {
    int length = original.length;
    String[] clone = new String[length];
    System.arraycopy(original, 0, clone, 0, length);
    return clone;
  }

  /**
   * Identity hash of this object, as opposed to the value-based hashCode().
   */
  public int identity() {
    // Number does not override hashCode, so this is the identity hash from Object.
    return super.hashCode();
  }

  /**
   * Unwraps variants until a non-variant value is reached; a variant holding null yields the null value.
   */
  @SuppressWarnings("unchecked")
  @ObjectiveCName("runtimeValue")
  public <R> Value<R> getRuntimeValue() {
    Value<R> returnVal = (Value<R>)this;
    // This loops because a variant can wrap another variant. A variant with null storage yields
    // the shared null value.
    while (Type.VARIANT.equals(returnVal.getType()) || returnVal.getValue() instanceof Variant) {
      if (returnVal.getValue() == null) {
        return Value.getNull();
      }
      else {
        returnVal = (Value<R>)returnVal.getValue();
      }
    }
    return returnVal;
  }

  /**
   * @return Is the value storage immutable?
   */
  public boolean isStorageImmutable() {
    return type.getStorage().isImmutable();
  }

  /**
   * @return true if the type of this value is a variant type.
   */
  public boolean isVariant() {
    return getType().isVariant();
  }

  /**
   * @return By default, value object are not dynamic values
   */
  public boolean isDynamicValue() {
    return false;
  }

  @Override
  public PortableTypedValue toTypedValue() {
    return type.toTypedValue(value);
  }

  @ObjectiveCName("fromTypedValue:")
  public static Value fromTypedValue(PortableTypedValue tv) {
    return EvaluationEnvironment.getThunk().fromTypedValue(tv);
  }

  public boolean allowsSerialization() {
    return !getNonSerializableType().isPresent();
  }
  
  @ObjectiveCName("nonSerializableType")
  public Optional<Type> getNonSerializableType() {
    
    if (nonSerializableType == null) {
      // This fills lazily: null means not computed, and an empty Optional means serialization is
      // allowed.
      nonSerializableType = type.getStorage().getNonSerializableType(getValue(), getType());
    }
    return nonSerializableType;
  }

  @ObjectiveCName("forTestingNonSerializableType")
  public Optional<Type> getForTestingNonSerializableType() {
    // This returns the raw cache, which is null until getNonSerializableType has run, unless the
    // constructor preset it.
    return nonSerializableType;
  }

  @ObjectiveCName("nonSerializedTypeOrNull")
  public Type getNonSerializaedTypeOrNull() {
    return getNonSerializableType().orElse(null);
  }

  public Object asParameterTuple() {
    return type.getStorage().asParameterTuple(type, value);
  }

  public Object asParameter() {
    return type.getStorage().asParameter(type, value);
  }

  /**
   * Takes the first n elements of the value
   *
   * @param count 
   * @return a Java object
   */
  @ObjectiveCName("takeStorageWithCount:")
  public Object takeStorage(int count) {
    return type.getStorage().take(count, value);
  }

  /**
   * Takes the first n elements of the value
   *
   * @param count 
   * @return a Value
   */
  @SuppressWarnings("unchecked")
  @ObjectiveCName("takeWithCount:")
  public Value take(int count) {
    Object resultStorageValue = takeStorage(count);
    if (type.isListType()) {
      // A scalar result is wrapped in this type's list type, so take always returns a list.
      return type.valueOf((T) resultStorageValue);
    } else {
      // handle if scalar
      return type.listOf().valueOf(resultStorageValue);
    }
  }
  
  private static class NullValueHolder {
    /**
     * This is created on the first getNull call, and class initialization by the JVM makes that
     * thread-safe.
     */
    private static final Value<Object> INSTANCE = Type.NULL.valueOf(null);
  }
  
  public static Value getNull() {
    return NullValueHolder.INSTANCE;
  }
  
  public static Stream<Value> streamValuesAndDescendantValues(Collection<Value> values) {
    if (values == null) {
      throw new IllegalArgumentException("values parameter is null");
    }
    // Each value is emitted first, followed by the descendants its storage streams. A null
    // collection throws IllegalArgumentException.
    return values.stream().flatMap(v -> Stream.concat(Stream.of(v), v.getType().getStorage().streamDescendantValues(v)));
  }
}
