/*
 * Converts and stores integer values for the expression layer, using Integer.MIN_VALUE as the null
 * marker throughout: null checks, number, double and boolean reads, JSON output and typed-value
 * conversion all map that value to null, NaN, false or the JSON literal null. One shared instance
 * is handed out by getInstance, and getArrayStorage pairs it with the matching array storage.
 * Values move between the Integer storage form and a Long typed-value form, and longs outside int
 * range collapse to the marker on the way back. A static table, built once when the class loads,
 * decides whether a null parameter is packed as an int tuple or an Object tuple.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public class StorageInteger extends StorageAtom<Integer> {
  private static final long serialVersionUID = 1L;
  /**
   * Shared singleton. The constructor is protected so subclasses such as StorageIntegerBoolean can
   * reuse this logic with their own instance.
   */
  private final static StorageInteger INSTANCE = new StorageInteger();

  /**
   * newArray returns this for size 0, so empty requests share one array instead of allocating. It
   * is package-visible so the array storage can return it as its default.
   */
  final static Integer[] EMPTY_ARRAY = new Integer[] {};
  /**
   * Shared empty result of newArrayTypedValueStorage, for the same reason as EMPTY_ARRAY.
   */
  private final static Long[] EMPTY_TV_ARRAY = new Long[] {};

  private final static int MEMORY_WEIGHT = 1;

  // Type ids whose null parameter value is passed as an int tuple
  private final static int[] EXTENDS_TYPE_INTEGER = new int[] {
    1, 5, 7, 8, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
    26, 31, 36, 37, 38, 40, 41, 52, 60, 61, 62, 63, 80, 82, 83, 84, 85, 86, 87, 200, 201, 50, 59, 65
  };
  /**
   * Lookup table indexed by type id and filled by init. Its length is one more than the largest
   * listed id, so larger ids never index it.
   */
  private static boolean[] EXTENDS_TYPE_INTEGER_MAP;

  static {
    init();
  }

  /**
   * Sizes the table from the largest id rather than the last one, because the list is not sorted:
   * its tail drops back to 50, 59 and 65.
   */
  private static void init() {
    int i = -1;
    for (int type : EXTENDS_TYPE_INTEGER) {
      if (type > i) {
        i = type;
      }
    }

    EXTENDS_TYPE_INTEGER_MAP = new boolean[i + 1];
    for (int type : EXTENDS_TYPE_INTEGER) {
      EXTENDS_TYPE_INTEGER_MAP[type] = true;
    }
  }

  protected StorageInteger() {

  }

  public static StorageInteger getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageIntegerArray getArrayStorage() {
    return StorageIntegerArray.getInstance();
  }

  @Override
  public NumericClass getNumericClass() {
    return NumericClass.INTEGER;
  }

  @Override
  public Class getStorageClass() {
    return Integer.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Integer;
  }

  @Override
  public Integer[] newArray(int size) {
    return size != 0 ? new Integer[size] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight(Integer storageValue) {
    // A null value weighs nothing, and every non-null value counts as one unit.
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public Object[] newArrayTypedValueStorage(Type expectedType, int size) {
    // Typed-value storage for integers is Long, so the array is always Long[] whatever
    // expectedType says.
    return size != 0 ? new Long[size] : EMPTY_TV_ARRAY;
  }

  @Override
  public Integer getDeprecatedNull() {
    return Constants.INTEGER_NULL_OBJECT;
  }

  @Override
  public boolean isNull(Object value) {
    if (value == null) {
      return true;
    }
    // Any Number whose int value is MIN_VALUE counts as null. Because intValue narrows, a Long
    // 2147483648L also reads as null, since its low 32 bits equal MIN_VALUE.
    if (value instanceof Number) {
      return Integer.MIN_VALUE == ((Number) value).intValue();
    }
    return false;
  }

  @Override
  public boolean isImmutable() {
    return true;
  }

  @Override
  public Integer storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    }
    if (isInstance(value)) {
      return (Integer) value;
    }
    // Other Number types are narrowed with intValue, so a Double 3.9 becomes 3.
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    throw storageValueOfError(expectedType, value);
  }

  @Override
  protected Integer validateNumber(Number number) {
    return number.intValue();
  }

  @Override
  public int intValue(Integer value, Type<Integer> type) {
    // The null marker stands in for a null reference, because the result is a primitive.
    return value != null ? value : Integer.MIN_VALUE;
  }

  @Override
  public double doubleValue(Integer value, Type<Integer> type) {
    if (value == null) {
      return Double.NaN;
    }
    int ivalue = value;
    // Marker values map to special doubles: MIN_VALUE gives NaN, MAX_VALUE gives positive
    // infinity, and -2147483647 (one above MIN_VALUE) gives negative infinity. Every other int
    // converts exactly.
    if (Integer.MIN_VALUE == ivalue) {
      return Double.NaN;
    }
    if (Integer.MAX_VALUE == ivalue) {
      return Double.POSITIVE_INFINITY;
    }
    if (-2147483647 == ivalue) {
      return Double.NEGATIVE_INFINITY;
    }
    return ivalue;
  }

  @Override
  public boolean booleanValue(Integer value, Type<Integer> type) {
    if (value == null) {
      return false;
    }
    int iValue = value;
    // The null marker is false, just as a null reference is.
    return iValue != 0 && iValue != Integer.MIN_VALUE;
  }

  @Override
  public Object toTypedValueStorage(Type<Integer> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    int iValue = (Integer) storageValue;
    // The null marker becomes a real null in typed-value form. Any other value is widened, so 42
    // becomes 42L.
    if (iValue == Integer.MIN_VALUE) {
      return null;
    }
    return (long) iValue;
  }

  @Override
  public Integer fromTypedValueStorage(Type<Integer> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    long lvalue = ((Number) typedValueStorage).longValue();
    // Only longs strictly above MIN_VALUE and within int range are kept. The marker itself and
    // out-of-range values such as 3000000000L become MIN_VALUE instead of wrapping around.
    return lvalue > Integer.MIN_VALUE && lvalue <= Integer.MAX_VALUE ?
      (int) lvalue : Integer.MIN_VALUE;
  }

  @Override
  public Integer fromTypedValueStorageElement(Type<Integer> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      // Unlike fromTypedValueStorage, a null element yields the marker rather than null, so
      // elements read this way never come back as null.
      return Integer.MIN_VALUE;
    }
    long lvalue = ((Number) typedValueStorage).longValue();
    return lvalue > Integer.MIN_VALUE && lvalue <= Integer.MAX_VALUE ?
      (int) lvalue : Integer.MIN_VALUE;
  }

  private static final boolean extendsTypeInteger(int type) {
    // The bounds check makes negative ids and ids past the table return false instead of throwing.
    if (type >= 0 && type < EXTENDS_TYPE_INTEGER_MAP.length) {
      return EXTENDS_TYPE_INTEGER_MAP[type];
    }
    return false;
  }

  @Override
  public Integer asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof Integer) {
      return (Integer) storageValue;
    } else if (storageValue instanceof Number) {
      return ((Number) storageValue).intValue();
    }
    throw new IllegalArgumentException(
      "Cannot convert to parameter type: " + storageValue.getClass());
  }

  @Override
  public Object asParameterTuple(Type expectedType, Object storageValue) {
    // Builds a two-slot tuple of value and type id. A missing type id is stored as MIN_VALUE.
    Long typeId = expectedType.getTypeId();
    int intTypeId = typeId != null ? typeId.intValue() : Integer.MIN_VALUE;
    if (storageValue == null) {
      // A null value is packed as int[] {MIN_VALUE, id} only when the id is in the table;
      // otherwise an Object[] keeps a real null. For example, id 5 gives {MIN_VALUE, 5}, while id
      // 2 gives {null, 2}.
      if (typeId != null && extendsTypeInteger(typeId.intValue())) {
        return new int[] { Integer.MIN_VALUE, intTypeId };
      } else {
        return new Object[] { null, intTypeId };
      }
    } else {
      // A non-null value always goes out as an int[] tuple, after the same narrowing that
      // asParameter applies.
      Integer integerValue = asParameter(expectedType, storageValue);
      int intValue = integerValue != null ? integerValue : Integer.MIN_VALUE;
      return new int[] { intValue, intTypeId };
    }
  }

  @Override
  public Integer deepCopyOf(Integer object) {
    return object; /* OK as it is immutable */
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<Integer> type, Integer value) {
    // Writes the unboxed value, so callers must pass a non-null value.
    outputStream.writeInt(value);
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Integer value, Type type)
    throws IOException {
    toJson(writer, value);
  }

  public static void toJson(Writer writer, Integer value) throws IOException {
    // Both null and the marker print as the JSON literal null, so they read back the same way.
    if (value == null || value == Integer.MIN_VALUE) {
      writer.write("null");
    } else {
      writer.write(value.toString());
    }
  }

  @Override
  public Integer fromJson(Type type, JsonReader reader) throws IOException {
    return reader.nextInteger();
  }

  @Override
  public boolean isInternable() {
    return true;
  }

  @Override
  public Integer internedStorageValueOf(Type<Integer> expectedType, Object value) {
    // Returns only shared objects. Values from -128 to 127 come from autoboxing, which Java caches
    // in that range, and the three marker values map to constants. Any other number, or a
    // non-Number, gives null, meaning no interned copy exists.
    if (value instanceof Number) {
      int intValue = ((Number) value).intValue();
      if (intValue >= -128 && intValue <= 127) {
        return intValue;
      } else if (intValue == Integer.MIN_VALUE) {
        return Constants.INTEGER_NULL_OBJECT;
      } else if (intValue == Integer.MAX_VALUE) {
        return Constants.INTEGER_INFINITY_OBJECT;
      } else if (intValue == -2147483647) {
        return Constants.INTEGER_NINFINITY_OBJECT;
      }
    }
    return null;
  }
}
