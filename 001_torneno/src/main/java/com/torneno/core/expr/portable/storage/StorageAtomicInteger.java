/*
 * Stores integer values as AtomicInteger objects and converts them to and from plain Integer,
 * bytes and JSON. Integer.MIN_VALUE serves as a null marker: toTypedValueStorage and toJson both
 * turn it into null, and asParameter inherits that through toTypedValueStorage. getInstance hands
 * out one shared instance, and array storage is delegated to StorageAtomicIntegerArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicInteger;

public class StorageAtomicInteger extends StorageAtom<AtomicInteger> {
  private static final long serialVersionUID = 1L;
  
  private static final StorageAtomicInteger INSTANCE = new StorageAtomicInteger();
  
  /* default */ static final AtomicInteger[] EMPTY_ARRAY = new AtomicInteger[0];
  
  private static final int MEMORY_WEIGHT = 1;
  
  public static StorageAtomicInteger getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageArray getArrayStorage() {
    return StorageAtomicIntegerArray.getInstance();
  }

  @Override
  public Class<AtomicInteger> getStorageClass() {
    return AtomicInteger.class;
  }

  @Override
  public boolean isInstance(Object storageValue) {
    return storageValue instanceof AtomicInteger;
  }

  @Override
  public AtomicInteger[] newArray(int length) {
    // A length of zero or below returns the shared EMPTY_ARRAY instead of allocating a new array.
    return length > 0 ? new AtomicInteger[length] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight(AtomicInteger storageValue) {
    // Each non-null value counts as weight 1, and null counts 0.
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public AtomicInteger storageValueOf(Type expectedType, Object o) {
    if (o == null) {
      return null;
    } else if (isInstance(o)) {
      // An existing AtomicInteger is returned as the same object, so later changes through either
      // reference are shared.
      return (AtomicInteger)o;
    } else if (o instanceof Number) {
      // Other numbers are narrowed with intValue, so a Double 3.9 becomes 3.
      Integer i = ((Number)o).intValue();
      return new AtomicInteger(i);
    } 
    throw storageValueOfError(expectedType, o);
  }

  @Override
  public Object toTypedValueStorage(Type<AtomicInteger> type, Object storageValue) {
    if(storageValue == null) {
      return null;
    }
    int i = ((AtomicInteger)storageValue).get();
    // MIN_VALUE reads as null, so a counter holding -2147483648 yields null rather than an
    // Integer.
    if(i == Integer.MIN_VALUE) {
      return null;
    }
    else {
      return i;
    }
  }

  @Override
  public AtomicInteger fromTypedValueStorage(Type<AtomicInteger> expectedType, Object typedValueStorage) { 
    if (typedValueStorage instanceof AtomicInteger) {
      return (AtomicInteger)typedValueStorage;
    } else {
      Integer i = StorageInteger.getInstance().fromTypedValueStorage(Type.INTEGER, typedValueStorage);
      return new AtomicInteger(i);
    }
  }

  @Override
  public Integer asParameter(Type expectedType, Object storageValue) {
    //casting a AtomicInteger results in an Integer
    return (Integer)toTypedValueStorage(expectedType, storageValue);
  }

  @Override
  public AtomicInteger deepCopyOf(AtomicInteger object) {
    // Creates a new AtomicInteger with the same current value, so copies made by take can change
    // independently.
    return new AtomicInteger(object.get());
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream bos, Type<AtomicInteger> type, AtomicInteger value) {
    // Writes the raw int, including MIN_VALUE, whereas toJson writes that value as null.
    bos.writeInt(value.intValue());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, AtomicInteger value, Type __) throws IOException {
    if (value == null || value.intValue() == Integer.MIN_VALUE)
      writer.write("null");
    else
      writer.write(value.toString());
  }

  @Override
  public AtomicInteger fromJson(Type __, JsonReader reader) throws IOException {
    Integer i = reader.nextInteger();
    if(i == null)
      return null;
    else
      return new AtomicInteger(i);
  }
}
