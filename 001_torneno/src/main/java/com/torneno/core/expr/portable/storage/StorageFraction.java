/*
 * Singleton storage handler for Fraction values. storageValueOf turns a Fraction, a two-element
 * Object[] of Integers or a two-element int[] into a Fraction, and rejects anything else. Hashing
 * bytes are the numerator then the denominator as ints. JSON is an object with the numerator and
 * denominator keys taken from JsonConstants, and reading also accepts a bare number or a numeric
 * string as a whole number. StorageFractionArray is its array storage and returns this class's
 * EMPTY_ARRAY as its default.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Fraction;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public final class StorageFraction
    extends StorageNullableAtom<Fraction> {
  private static final long serialVersionUID = 1L;
  
  // Singleton
  private static final StorageFraction INSTANCE = new StorageFraction();
  /**
   * The constructor is private, so every caller shares this one instance.
   */
  public static StorageFraction getInstance() { return INSTANCE; }
  private StorageFraction() { }

  @Override
  public StorageFractionArray getArrayStorage() {
    return StorageFractionArray.getInstance();
  }

  @Override
  public NumericClass getNumericClass() {
    return NumericClass.FRACTION;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Class getStorageClass() {
    return Fraction.class;
  }
  
  @Override
  public Fraction getDeprecatedNull() {
    return Fraction.NULL;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Fraction;
  }

  /**
   * A zero-length array holds nothing that can be written, so one instance serves every size-zero
   * request and StorageFractionArray.getDefault.
   */
  static final Fraction[] EMPTY_ARRAY = new Fraction[0];

  @Override
  public Fraction[] newArray(int size) {
    return size == 0 ? EMPTY_ARRAY : new Fraction[size];
  }

  @Override
  public long getMemoryWeight(Fraction storageValue) {
    // A null costs nothing and any fraction counts as one unit, whatever the size of its numerator
    // and denominator.
    return (storageValue == null) ? 0 : 1;
  }

  @Override
  public boolean isImmutable() {
    // Because values count as immutable, deepCopyOf hands back the same instance instead of
    // copying it.
    return true;
  }

  private final static int MEMORY_WEIGHT = 1;

  @Override
  public Fraction storageValueOf(Type expectedType,  Object value) {
    if (value == null)
      return null;
    
    // Checks run in a fixed order: null, an existing Fraction, an Object[] pair, then an int[]
    // pair, and the first match wins.
    if (isInstance(value))
      return (Fraction) value;
    
    // Elements are cast to Integer, so an Object[] such as {3, 4} gives 3/4, while a Long or
    // String element throws ClassCastException instead of reaching the error below.
    if (value instanceof Object[]) {
      final Object[] array = (Object[]) value;
      final int length = array.length;
      if (length == 2) {
        final Object num = array[0];
        final Object den = array[1];
        return new Fraction(((Integer) num).intValue(), ((Integer) den).intValue());
      }
    }
    // For example, new int[] {1, 2} gives 1/2; an int[] of any other length falls through to the
    // error.
    if (value instanceof int[]) {
      final int[] intArray = (int[]) value;
      final int length = intArray.length;
      if (length == 2) {
        final int num = intArray[0];
        final int den = intArray[1];
        return new Fraction(num, den);
      }
    }
    
    // Arrays whose length is not 2 and every other type end here.
    throw storageValueOfError(expectedType, value);
  }

  /*-----------------------------------------------------------------------*
   * Conversion of Values
   *-----------------------------------------------------------------------*/
  
  @Override
  public Object fromTypedValueStorage(Type<Fraction> expectedType, Object typedValueStorage) {
    // Only null converts; any non-null typed storage throws, and the message names the expected
    // type id.
    if (typedValueStorage == null)
      return null;
    
    throw new IllegalArgumentException("No Type Converter for " + expectedType.getTypeId());
  }

  @Override
  public Object toTypedValueStorage(Type<Fraction> expectedType, Object storageValue) {
    return null;
  }

  /*-----------------------------------------------------------------------*
   * Invoking the expression evaluator (calculator)
   *-----------------------------------------------------------------------*/
  
  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null)
      return null;
    // Conversion into the evaluator's parameter form is left to Fraction itself.
    return ((Fraction) storageValue).asParameter();
  }
  

  /*-----------------------------------------------------------------------*
   * Deep copying (cloning)
   *-----------------------------------------------------------------------*/
  
  @Override
  public Fraction deepCopyOf(Fraction object) {
    return object;
  }

  /*-----------------------------------------------------------------------*
   * Hashing, and support for sets and maps keyed by value
   *-----------------------------------------------------------------------*/

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<Fraction> type, Fraction value) {
    // Writes the numerator before the denominator, so 1/2 and 2/1 give different bytes; a null
    // value would fail when dereferenced.
    outputStream.writeInt(value.getNumerator());
    outputStream.writeInt(value.getDenominator());
  }
  
  /*-----------------------------------------------------------------------*
   * Marshalling
   *-----------------------------------------------------------------------*/
   
  @Override
  public void toJson(JsonContext jsonContext, final Writer writer, final Fraction value, final Type type) throws IOException {
    // For 3/4 this writes {"<numerator key>":3,"<denominator key>":4}, with both keys taken from
    // the context's JsonConstants.
    if (value == null) {
      writer.write("null");
    } else {
      writer.write("{\"");

      final JsonConstants jsonConstants = jsonContext.getJsonConstants();
      writer.write(jsonConstants.getNumeratorKey());
      writer.write("\":");
      StorageInteger.toJson(writer, Integer.valueOf(value.getNumerator()));
      
      writer.write(",\"");
      writer.write(jsonConstants.getDenominatorKey());
      writer.write("\":");
      StorageInteger.toJson(writer, Integer.valueOf(value.getDenominator()));
      
      writer.write("}");
    }
  }
  
  @Override
  public Fraction fromJson(Type type, JsonReader reader) {
    final Object jsonToken = reader.next();
    // A JSON null gives a Java null rather than a Fraction.
    if (JsonReader.NULL.equals(jsonToken))
      return null;
    
    // Uses the single-int constructor; intValue truncates, so 2.7 becomes 2.
    if (jsonToken instanceof Number)
      return new Fraction(((Number) jsonToken).intValue());
    
    // The text must parse as a whole int, such as "5"; "1/2" or "2.5" throws
    // NumberFormatException.
    if (jsonToken instanceof String)
      return new Fraction(Integer.parseInt((String) jsonToken));
    
    if (!JsonReader.OPEN_BRACE.equals(jsonToken))
      throw JsonRuntimeException.receivedButExpected(jsonToken, JsonReader.OPEN_BRACE);
    
    final JsonConstants jsonConstants = reader.getJsonConstants();
    
    // The keys must appear in exactly this order, numerator and then denominator; any other key or
    // order fails in the expect calls.
    reader.expectString(jsonConstants.getNumeratorKey());
    reader.expectKeyword(JsonReader.COLON);
    final Integer n = reader.nextInteger();
    
    reader.expectKeyword(JsonReader.COMMA);
    
    reader.expectString(jsonConstants.getDenominatorKey());
    reader.expectKeyword(JsonReader.COLON);
    final Integer d = reader.nextInteger();
    
    reader.expectKeyword(JsonReader.CLOSE_BRACE);
    
    // A null integer from the reader becomes Integer.MIN_VALUE in the matching position.
    return new Fraction(n != null ? n.intValue() : Integer.MIN_VALUE, d != null ? d.intValue() : Integer.MIN_VALUE);
  }
}
