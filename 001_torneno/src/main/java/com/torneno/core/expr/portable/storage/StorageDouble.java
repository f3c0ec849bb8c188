/*
 * Storage for Double values, shared through getInstance but open to subclasses. Null handling runs
 * through every method: isNull counts a Java null and any NaN as null, comparisons replace null
 * with NaN, typed storage turns NaN into null, and element reads turn null into the double null
 * object. toJson writes NaN as null and infinities as quoted strings, and fromJson leaves parsing
 * to the reader. asParameterTuple pairs each parameter with its numeric type id.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.Constants;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public class StorageDouble extends StorageAtom<Double> {

  private static final long serialVersionUID = 1L;

  private static final StorageDouble INSTANCE = new StorageDouble();
  static final Double[] EMPTY_ARRAY = new Double[0];
  private static final int MEMORY_WEIGHT = 1;

  protected StorageDouble() {}

  public static StorageDouble getInstance() {
    return INSTANCE;
  }

  /* common methods */

  @Override
  public StorageDoubleArray getArrayStorage() {
    return StorageDoubleArray.getInstance();
  }

  @Override
  public NumericClass getNumericClass() {
    return NumericClass.DOUBLE;
  }

  @Override
  public Class getStorageClass() {
    return Double.class;
  }

  @Override
  public boolean isImmutable() {
    return true;
  }

  @Override
  public int hash(Type type, Double value) {
    // Returns 0 for a null type or a null or NaN value; any exception while hashing is reported to
    // the expressions monitor and also yields 0 instead of propagating.
    try {
      if (type == null)
        return 0;
      if (isNull(value)) return 0;
      int valueHashCode = 1684171824;
      int typeHashCode = type.hashCode();
      return typeHashCode ^ 0x3c12dff0;
    } catch (Exception e){
      EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, e, "Unexpected error in StorageDouble.hash");
      return 0;
    }
  }

  public boolean isInstance(Object o) {
    return o instanceof Double;
  }

  public Double[] newArray(int size) {
    return (size != 0) ? new Double[size] : EMPTY_ARRAY;
  }

  public long getMemoryWeight(Double d) {
    return d == null ? 0 : MEMORY_WEIGHT;
  }

  /* null handling */

  @Override
  public Double getDeprecatedNull() {
    return Constants.DOUBLE_NULL_OBJECT;
  }

  @Override
  public boolean isNull(Object value) {
    if (value == null)
      return true;
    //we will consider both NaN and NULL double object as null
    if (value instanceof Number) {
      //this covers the case where given value is Double.NaN or Constants.DOUBLE_NULL
      return Double.isNaN(((Number) value).doubleValue());
    }
    return false;
  }

  /* conversion */

  @Override
  protected Double validateNumber(Number number) {
    // allow integer values to be converted to doubles
    return number.doubleValue();
  }

  /* value */

  @Override
  public double doubleValue(Double value, Type<Double> type) {
    // A null value reads as NaN, matching how isNull and comparisons treat it.
    return value != null ? value.doubleValue() : Double.NaN;
  }

  /* comparison */

  @Override
  public int compareToStorageValueSameType(Object value, Object ovalue) {
    // optimize null compare
    if (value == ovalue)
      return 0;

    // replace nulls with NaN
    if (value == null) {
      value = Double.NaN;
    }
    if (ovalue == null) {
      ovalue = Double.NaN;
    }
    // Double.compareTo places NaN above every other double, even positive infinity, and equal to
    // itself, so nulls sort after all numbers. Both arguments must be Doubles, or the cast or
    // compareTo fails.
    return ((Comparable) value).compareTo(ovalue);
  }

  @Override
  public int compareToStorageValueSameTypeCaseInsensitive(Object value, Object ovalue) {
    // case can't matter
    return compareToStorageValueSameType(value, ovalue);
  }

  /* typed value storage */

  @Override
  public Object toTypedValueStorage(Type<Double> expectedType, Object storageValue) {
    if (storageValue == null)
      return null;

    Double doubleValue = (Double) storageValue;
    // NaN leaves as null, so typed storage never holds a NaN.
    return doubleValue.isNaN() ? null : doubleValue;
  }

  @Override
  public Double fromTypedValueStorage(Type<Double> expectedType, Object typedValueStorage) {
    // An exact Double is tested first; other Numbers are widened, e.g. Integer 7 becomes 7.0, and
    // any other class fails the final cast.
    if (typedValueStorage instanceof Double) {
      return (Double) typedValueStorage;
    }
    if (typedValueStorage == null)
      return null;

    if (typedValueStorage instanceof Number) {
      return ((Number) typedValueStorage).doubleValue();
    }
    return (Double) typedValueStorage;
  }

  @Override
  public Double fromTypedValueStorageElement(Type<Double> expectedType, Object typedValueStorage) {
    // Null elements come back as the double null object, not null as in fromTypedValueStorage.
    return typedValueStorage == null ? Constants.DOUBLE_NULL_OBJECT : (Double) typedValueStorage;
  }

  // type ids whose parameter null is the double null object
  private static final boolean extendsTypeDouble(int type) {
    switch (type) {
    case 2:
    case 9:
    case 29:
      return true;
    }

    return false;
  }

  /* parameter values */

  @Override
  public Double asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null)
      return null;

    if (storageValue instanceof Double) {
      return (Double) storageValue;
    }
    else if (storageValue instanceof Number) {
      return ((Number) storageValue).doubleValue();
    }

    // Non-numeric values are rejected; a Long such as 5 becomes 5.0.
    throw new IllegalArgumentException("Cannot convert to parameter type: " + storageValue.getClass());
  }

  @Override
  public Object asParameterTuple(Type expectedType, Object storageValue) {
    Long typeId = expectedType.getTypeId();
    // A missing type id is sent as Integer.MIN_VALUE in the tuple.
    int intTypeId = typeId != null ? typeId.intValue() : Integer.MIN_VALUE;

    // For ids 2, 9 or 29 a null value becomes the double null object; for any other id the tuple
    // is {null, id}.
    if (storageValue == null && typeId != null && extendsTypeDouble(typeId.intValue()))
      return new Object[] {Constants.DOUBLE_NULL_OBJECT, intTypeId};

    return new Object[] { asParameter(expectedType, storageValue), intTypeId };
  }

  /* deepCopyOf */

  @Override
  public final Double deepCopyOf(Double object) {
    // immutable
    return object;
  }

  /* sizing */

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<Double> type, Double value) {
    // Unboxing means value must be non-null.
    outputStream.writeDouble(value);
  }

  /* print */

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Double value, Type type)
      throws IOException {
    toJson(writer, value);
  }

  public static void toJson(Writer writer, Double value) throws IOException {
    // JSON has no NaN or infinity literals, so NaN prints as null and infinities as the quoted
    // strings "Infinity" or "-Infinity"; finite values use Double.toString, e.g. 1.0E10 for ten
    // billion.
    if (value == null || Double.isNaN(value)) {
      writer.write("null"); //$NON-NLS-1$
    }
    else if (Double.isInfinite(value)) {
      writer.write('"');
      writer.write(value.toString());
      writer.write('"');
    }
    else {
      writer.write(value.toString());
    }
  }

  /* parse */

  @Override
  public Double fromJson(Type type, JsonReader reader) throws IOException {
    return reader.nextDouble();
  }

}
