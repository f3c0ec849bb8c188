/*
 * Stores booleans as integers by reusing StorageInteger, with Constants.BOOLEAN_TRUE and
 * BOOLEAN_FALSE as the stored values and Integer.MIN_VALUE still meaning null. storageValueOf and
 * internedStorageValueOf map Boolean inputs to those constants and fall back to the integer logic
 * for everything else. Reading back from typed-value form turns a number into a Boolean by testing
 * it for zero, then picks the matching constant. JSON uses the literals true, false and null
 * instead of digits, both when reading and when writing.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;

import java.io.IOException;
import java.io.Writer;

public class StorageIntegerBoolean extends StorageInteger {
  private static final long serialVersionUID = 1L;

  /**
   * Own singleton, separate from the parent's, so getInstance on this class returns the boolean
   * variant.
   */
  private final static StorageIntegerBoolean INSTANCE = new StorageIntegerBoolean();

  protected StorageIntegerBoolean() {

  }

  public static StorageIntegerBoolean getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageIntegerBooleanArray getArrayStorage() {
    return StorageIntegerBooleanArray.getInstance();
  }

  @Override
  public Integer storageValueOf(Type expectedType, Object value) {
    // Booleans are handled first, because the parent conversion would reject a Boolean as a
    // non-number.
    if (value instanceof Boolean) {
      return Boolean.TRUE.equals(value) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }
    return super.storageValueOf(expectedType, value);
  }

  @Override
  public Integer internedStorageValueOf(Type<Integer> expectedType, Object value) {
    if (value instanceof Boolean) {
      return Boolean.TRUE.equals(value) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }
    return super.internedStorageValueOf(expectedType, value);
  }

  @Override
  public Long toTypedValueStorage(Type<Integer> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof Number) {
      // The null marker becomes null. Any other number is returned as its long value without being
      // normalised to 0 or 1, so 5 stays 5L.
      long lValue = ((Number) storageValue).longValue();
      if (lValue == -2147483648L) {
        return null;
      }
      return ((Number) storageValue).longValue();
    }
    // Non-numeric storage values are rejected.
    throw new IllegalArgumentException("Invalid type: " + storageValue.getClass());
  }

  @Override
  public Integer fromTypedValueStorage(Type<Integer> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    // Any nonzero int counts as true (7 and -1 alike), and zero counts as false. The resulting
    // Boolean then selects the stored constant.
    if (typedValueStorage instanceof Number) {
      typedValueStorage = ((Number) typedValueStorage).intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
    }
    Boolean b = (Boolean) typedValueStorage;

    return b == null ? Constants.INTEGER_NULL_OBJECT
      : (b ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  @Override
  public Integer fromTypedValueStorageElement(Type<Integer> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      // A null element maps to the null constant rather than to null, in line with the parent's
      // element conversion.
      return Constants.INTEGER_NULL_OBJECT;
    }
    if (typedValueStorage instanceof Number) {
      typedValueStorage = ((Number) typedValueStorage).intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
    }
    Boolean b = (Boolean) typedValueStorage;

    return b == null ? Constants.INTEGER_NULL_OBJECT
      : (b ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  @Override
  public boolean booleanValue(Integer boolValue, Type<Integer> type) {
    if (boolValue == null) {
      return false;
    }
    int ivalue = boolValue;
    if (ivalue == Integer.MIN_VALUE) {
      return false;
    }
    return ivalue != 0;
  }

  @Override
  public Integer fromJson(Type type, JsonReader reader) throws IOException {
    // Only the three JSON literals are accepted; a number such as 1 is rejected with an error that
    // lists the expected tokens.
    Object jsonToken = reader.next();
    if (JsonReader.NULL.equals(jsonToken)) {
      return null;
    } else if (JsonReader.TRUE.equals(jsonToken)) {
      return Constants.BOOLEAN_TRUE;
    } else if (JsonReader.FALSE.equals(jsonToken)) {
      return Constants.BOOLEAN_FALSE;
    }
    throw JsonRuntimeException.receivedButExpected(jsonToken, JsonReader.NULL, JsonReader.TRUE, JsonReader.FALSE);
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Integer value, Type type)
      throws IOException {
    toJson(writer, value);
  }

  /**
   * Any nonzero value other than the marker prints as true, so 2 writes true, while zero writes
   * false and the marker writes null.
   */
  public static void toJson(Writer writer, Integer value) throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      int intValue = value;
      if (intValue == Integer.MIN_VALUE) {
        writer.write("null");
      } else if (intValue == 0) {
        writer.write("false");
      } else {
        writer.write("true");
      }
    }
  }
}
