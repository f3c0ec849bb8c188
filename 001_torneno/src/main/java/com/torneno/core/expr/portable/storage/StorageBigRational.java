/*
 * Stores fixed-class numbers as BigNumber values and converts them to and from other objects,
 * strings, bytes and JSON. BigNumber is treated as immutable, so deepCopyOf hands back the same
 * object and isImmutable reports true. A null value maps to a sentinel in the numeric accessors:
 * NaN for doubles, MIN_VALUE for ints and longs, and false for booleans. getInstance returns the
 * single shared instance, whose array counterpart is StorageBigRationalArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;

public final class StorageBigRational extends StorageAtom<BigNumber> {
  private static final long serialVersionUID = 1L;

  private static final StorageBigRational INSTANCE = new StorageBigRational();
  
  /* default */ static final BigNumber[] EMPTY_ARRAY = new BigNumber[0];
  
  private static final int MEMORY_WEIGHT = 1;
  
  private StorageBigRational() {}
  
  public static StorageBigRational getInstance() { return INSTANCE; }

  @Override
  public StorageBigRationalArray getArrayStorage() {
    return StorageBigRationalArray.getInstance();
  }
  
  @Override
  public NumericClass getNumericClass() {
    return NumericClass.FIXED;
  }

  @SuppressWarnings({
    "rawtypes", "unchecked"
  })
  @Override
  public Class getStorageClass() {
    return BigNumber.class;
  }

  @Override
  public boolean isInstance(Object storageValue) {
    return storageValue instanceof BigNumber;
  }

  @Override
  public BigNumber[] newArray(int length) {
    // Only a zero length reuses EMPTY_ARRAY; any other length is passed to the array constructor.
    return length != 0 ? new BigNumber[length] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight(BigNumber storageValue) {
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public BigNumber storageValueOf(Type expectedType, Object o) {
    if (o == null) {
      return null;
    }
    if (isInstance(o)) {
      return (BigNumber)o;
    }
    // Any other object is converted through its toString text, so an Integer 5 is parsed from "5".
    return BigNumber.valueOf(o.toString());
  }

  @Override
  protected BigNumber validateNumber(Number number) {
    // A number that is not a BigNumber is rebuilt from its text, so a Double 0.5 is built from
    // "0.5".
    return number instanceof BigNumber ? (BigNumber)number : new BigNumber(number.toString());
  }

  @Override
  public double doubleValue(BigNumber storageValue, Type<BigNumber> type) {
    return storageValue != null ? storageValue.doubleValue() : Double.NaN;
  }

  @Override
  public int intValue(BigNumber storageValue, Type<BigNumber> type) {
    return storageValue != null ? storageValue.intValue() : Integer.MIN_VALUE;
  }

  @Override
  public long longValue(BigNumber storageValue, Type<BigNumber> type) {
    return storageValue != null ? storageValue.longValue() : Long.MIN_VALUE;
  }

  @Override
  public boolean booleanValue(BigNumber storageValue, Type<BigNumber> type) {
    return storageValue != null ? storageValue.booleanValue() : false;
  }

  @Override
  public BigNumber toTypedValueStorage(Type<BigNumber> expectedType, Object storageValue) {
    if(storageValue == null) {
      return null;
    }
    if(storageValue instanceof BigNumber) {
      return (BigNumber)storageValue;
    }
    if(storageValue instanceof String) {
      return BigNumber.valueOf((String)storageValue);
    }
    throw new IllegalArgumentException("Invalid class: " + storageValue.getClass());
  }

  @Override
  public BigNumber fromTypedValueStorage(Type<BigNumber> expectedType, Object typedValueStorage) {
    if(typedValueStorage == null) {
      return null;
    }
    // Accepts the same inputs as toTypedValueStorage, but reports an unsupported class with
    // StorageBigRationalConversionException.
    if(typedValueStorage instanceof String) {
      return BigNumber.valueOf((String)typedValueStorage);
    }
    else if(typedValueStorage instanceof BigNumber) {
      return ((BigNumber)typedValueStorage);
    }
    throw new StorageBigRationalConversionException("TypedValue was neither BigNumber nor String");
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    
    return ((BigNumber)storageValue).asParameter();
  }
  
  @Override
  public BigNumber deepCopyOf(BigNumber object) {
    return object;
  }

  @Override
  public final boolean isImmutable() {
    return true;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream bos, Type<BigNumber> type, BigNumber value) {
    // The value is written as its string text, so the bytes follow BigNumber.toString.
    bos.writeString(value.toString());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, BigNumber storageValue, Type __) throws IOException {
    if(storageValue == null)
      writer.write("null");
    else
      writer.write(storageValue.toJson());
  }

  @Override
  public BigNumber fromJson(Type __, JsonReader reader) {
    // A JSON value may be null, a BigInteger, a BigDecimal, a String or an object; anything else
    // raises JsonRuntimeException listing those five forms.
    Object o = reader.next();
    if(JsonReader.NULL.equals(o))
      return null;
    else if(o instanceof BigInteger)
      return new BigNumber((BigInteger)o);
    else if(o instanceof BigDecimal)
      return BigNumber.valueOf((BigDecimal)o);
    else if(o instanceof String)
      return new BigNumber((String)o);
    else if(JsonReader.OPEN_BRACE.equals(o)) {
      // The object form must give key "n" and then key "d", each holding a BigInteger, in exactly
      // that order, for example {"n":1,"d":3}; BigNumber.valueOf(n, d) builds the result.
      reader.expectString("n");
      reader.expectKeyword(JsonReader.COLON);
      BigInteger n = reader.nextBigInteger();
      reader.expectKeyword(JsonReader.COMMA);
      reader.expectString("d"); 
      reader.expectKeyword(JsonReader.COLON);
      BigInteger d = reader.nextBigInteger();
      reader.expectKeyword(JsonReader.CLOSE_BRACE);
      return BigNumber.valueOf(n,d);
    }
      
    else
      throw JsonRuntimeException.receivedButExpected(o, JsonReader.NULL, "BigInteger", "BigDecimal", "String", JsonReader.OPEN_BRACE);
  }
}
