/*
 * Stores complex numbers as Complex objects and converts them from arrays, bytes and JSON. Complex
 * is treated as immutable, so deepCopyOf returns the same object and isImmutable reports true.
 * Typed-value conversion carries no data: toTypedValueStorage always yields null, and
 * fromTypedValueStorage accepts only null. getDeprecatedNull supplies Complex.NULL, and array
 * storage is StorageComplexArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public final class StorageComplex extends StorageNullableAtom<Complex> {
  private static final long serialVersionUID = 1L;

  private static final StorageComplex INSTANCE = new StorageComplex();
  
  /* default */ static final Complex[] EMPTY_ARRAY = new Complex[0];
  
  private static final int MEMORY_WEIGHT = 1;
  
  private StorageComplex() {}
  
  public static StorageComplex getInstance() { return INSTANCE; }

  @Override
  public StorageComplexArray getArrayStorage() {
    return StorageComplexArray.getInstance();
  }
  
  @Override
  public NumericClass getNumericClass() {
    return NumericClass.COMPLEX;
  }

  @SuppressWarnings({
    "rawtypes", "unchecked"
  })
  @Override
  public Class getStorageClass() {
    return Complex.class;
  }

  @Override
  public Complex getDeprecatedNull() {
    return Complex.NULL;
  }
  
  @Override
  public boolean isInstance(Object storageValue) {
    return storageValue instanceof Complex;
  }

  @Override
  public Complex[] newArray(int length) {
    return length != 0 ? new Complex[length] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight(Complex storageValue) {
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }
  
  @Override
  public boolean isImmutable() {
    return true;
  }

  @Override
  public Complex storageValueOf(Type expectedType, Object o) {
    if (o == null) {
      return null;
    }
    if (isInstance(o)) {
      return (Complex)o;
    }
    // A two-element Object[] must hold Double entries, real then imaginary, or the casts throw
    // ClassCastException; any other length falls through to the error below.
    if (o instanceof Object[]) {
      Object[] a = (Object[])o;
      if (a.length == 2) {
        Double real = (Double)a[0];
        Double imaginary = (Double)a[1];
        return new Complex(real, imaginary);
      } 
    }
    // A double[] of length 2 is read the same way, so {1.0, -2.0} gives real 1.0 and imaginary
    // -2.0.
    if (o instanceof double[]) {
      double[] a = (double[])o;
      if (a.length == 2) {
        double real = a[0];
        double imaginary = a[1];
        return new Complex(real, imaginary);
      } 
    }
    throw storageValueOfError(expectedType, o);
  }

  @Override
  public Object fromTypedValueStorage(Type<Complex> expectedType, Object typedValueStorage) {
    if(typedValueStorage == null)
      return null;
    // Any non-null typed value is rejected with an IllegalArgumentException naming the type id.
    throw new IllegalArgumentException("No Type Converter for " + expectedType.getTypeId());
  }

  @Override
  public Object toTypedValueStorage(Type<Complex> expectedType, Object storageValue) {
    return null;
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null)     {
      return null;
    }
    else {
      return ((Complex)storageValue).asParameter();
    }
  }


  @Override
  /**
   * Complex is immutable, so the object itself is returned as its copy.
   */
  public Complex deepCopyOf(Complex object) {
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream bos, Type<Complex> type, Complex value) {
    // Writes exactly two doubles, the real part first and then the imaginary part.
    bos.writeDouble(value.getReal());
    bos.writeDouble(value.getImaginary());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Complex storageValue, Type __) throws IOException {
    if(storageValue == null) {
      writer.write("null");
      return;
    }
    
    // The key names come from the context's JsonConstants, so the object's keys are whatever that
    // context defines; each part is written through StorageDouble.toJson.
    JsonConstants jsonConstants = jsonContext.getJsonConstants();
    writer.write("{\"");
    writer.write(jsonConstants.getRealKey());
    writer.write("\":");
    StorageDouble.toJson(writer, Double.valueOf(storageValue.getReal()));
    writer.write(",\"");
    writer.write(jsonConstants.getImaginaryKey());
    writer.write("\":");
    StorageDouble.toJson(writer, Double.valueOf(storageValue.getImaginary()));
    writer.write("}");
  }

  @Override
  public Complex fromJson(Type __, JsonReader reader) {
    Object o = reader.next();
    if(JsonReader.NULL.equals(o))
      return null;
    
    // A bare number or a numeric string is passed to the single-argument Complex constructor, so
    // 2.5 becomes new Complex(2.5).
    if (o instanceof Number)
      return new Complex(((Number)o).doubleValue());
    
    if (o instanceof String)
      return new Complex(Double.parseDouble((String)o));
    
    if(!JsonReader.OPEN_BRACE.equals(o))
      throw JsonRuntimeException.receivedButExpected(o, JsonReader.NULL, "Number", "String", JsonReader.OPEN_BRACE); 
    
    // The object form must give the real key and then the imaginary key, both taken from the
    // reader's JsonConstants; a part read as null becomes NaN.
    JsonConstants jsonConstants = reader.getJsonConstants();
    reader.expectString(jsonConstants.getRealKey());
    reader.expectKeyword(JsonReader.COLON);
    Double real = reader.nextDouble();
    reader.expectKeyword(JsonReader.COMMA);
    reader.expectString(jsonConstants.getImaginaryKey()); 
    reader.expectKeyword(JsonReader.COLON);
    Double imaginary = reader.nextDouble();
    reader.expectKeyword(JsonReader.CLOSE_BRACE);
    return new Complex(real != null ? real.doubleValue() : Double.NaN, imaginary != null ? imaginary.doubleValue() : Double.NaN);
  }
}
