/*
 * Singleton storage handler for Id values. storageValueOf accepts an Id or wraps a String, and
 * isNull treats both null and the empty string as null. Ids reach the evaluator either alone or as
 * an (id, type id) tuple. Hashing uses the Id's hashing string, while JSON holds its original
 * expression, and reading back an empty or null string gives null. Typed storage conversion in
 * both directions is a plain cast.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public final class StorageId
    extends StorageAtom<Id> {
  private static final long serialVersionUID = 1L;

  // Singleton
  private static final StorageId INSTANCE = new StorageId();
  public static StorageId getInstance() { return INSTANCE; }
  private StorageId() { }

  @Override
  public StorageIdArray getArrayStorage() {
    return StorageIdArray.getInstance();
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Class getStorageClass() {
    return Id.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Id;
  }

  /**
   * Shared by newArray for size zero and by StorageIdArray.getDefault as its default.
   */
  static final Id[] EMPTY_ARRAY = new Id[0];
  @Override
  public Id[] newArray(int size) {
    return (size == 0) ? EMPTY_ARRAY : new Id[size];
  }

  private final static int MEMORY_WEIGHT = 1;
  @Override
  public long getMemoryWeight(Id storageValue) {
    // A null counts as zero and any Id counts as MEMORY_WEIGHT, whatever its length.
    return (storageValue == null ? 0 : MEMORY_WEIGHT);
  }

  @Override
  public Id storageValueOf(Type expectedType, Object value) {
    if (value == null)
      return null;
    
    if (isInstance(value))
      return (Id) value;
    
    // Any String, even an empty one, is wrapped in a new Id here; other types fall to the error.
    if (value instanceof String)
      return new Id((String) value);
    
    throw storageValueOfError(expectedType, value);
  }

  /*-----------------------------------------------------------------------*
   * Handling null
   *-----------------------------------------------------------------------*/
  
  @Override
  public boolean isNull(Object value) {
    // The empty string is also null here, which matches fromJson turning "" into null; an Id
    // instance is never null by this test.
    if (value == null)
      return true;
    
    if (value instanceof String)
      return "".equals(value);
    
    return false;
  }

  /*-----------------------------------------------------------------------*
   * Conversion of values
   *-----------------------------------------------------------------------*/

  @Override
  public Id toTypedValueStorage(Type<Id> expectedType, Object storageValue) {
    // A non-null value that is not an Id throws ClassCastException.
    return (Id) storageValue;
  }

  @Override
  public Id fromTypedValueStorage(Type<Id> expectedType, Object typedValueStorage) {
    return (Id) typedValueStorage;
  }

  /*-----------------------------------------------------------------------*
   * Invoking the expression evaluator (calculator)
   *-----------------------------------------------------------------------*/
  
  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null)
      return null;
    return ((Id) storageValue).asParameter();
  }
  
  @Override
  public Object asParameterTuple(Type expectedType, Object storageValue) {
    // The Long type id is narrowed to int, and a missing type id becomes Integer.MIN_VALUE. For
    // example, with type id 7 a null value gives {"", 7} and an Id gives {its parameter form, 7}.
    final Long typeId = expectedType.getTypeId();
    final int intTypeId = typeId != null ? typeId.intValue() : Integer.MIN_VALUE;
    return (storageValue == null) ? new Object[] { "", intTypeId } : new Object[] { asParameter(expectedType, storageValue), intTypeId };
  }

  /*-----------------------------------------------------------------------*
   * Deep copying
   *-----------------------------------------------------------------------*/
  
  @Override
  public Id deepCopyOf(Id _object) {
    Id object = _object;
    // Non-null values are cloned, unlike StorageFraction, which returns the same instance.
    return object != null ? object.clone() : null;
  }
  
  /*-----------------------------------------------------------------------*
   * Hashing, and support for sets and maps keyed by value
   *-----------------------------------------------------------------------*/

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<Id> type, Id value) {
    // value must be non-null, since it is dereferenced without a check.
    outputStream.writeString(value.toStringForHashing());
  }

  /*-----------------------------------------------------------------------*
   * Marshalling
   *-----------------------------------------------------------------------*/
  
  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Id value, Type type) throws IOException {
    // Writes the original expression, not the hashing string used by writeBytesOfValue.
    if (value == null)
      writer.write("null");
    else
      StorageString.toJsonWriter(writer, value.getOriginalExpression());
  }
  
  @Override
  public Id fromJson(Type type, JsonReader reader) throws IOException {
    final String fromJson = reader.nextString();
    // A null or empty string gives null, so "" round-trips to the same null that isNull reports.
    return fromJson == null || fromJson.length() == 0 ? null : new Id(fromJson);
  }
  

  @Override
  public boolean isImmutable() {
    return true;
  }
}
