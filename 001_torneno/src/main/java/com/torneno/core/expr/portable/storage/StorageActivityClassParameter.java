/*
 * Storage handler for activity class parameter values, held as null, a single
 * PortableNamedTypedValueWithChildren or an array of them. Type queries, conversions, copying and
 * array creation are forwarded on every call to the storage that EvaluationEnvironment.getThunk()
 * supplies. Memory weight, string-index selection, byte output and JSON handling are computed
 * here. Selecting by a string key searches the parameters by name and continues selection on the
 * match. One shared instance is reached through getInstance, and its array storage is
 * StorageActivityClassParameterArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.API;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.PortableNamedTypedValueWithChildren;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Writer;

/**
 * This can have 3 kinds of things in it:
 * - null
 * - PortableNamedTypedValueWithChildren describes a parameter with the given type
 * - PortableNamedTypedValueWithChildren[] describes a parameter with the given type whose value is the array of values
 */
public class StorageActivityClassParameter extends StorageAtom {

  private static final long serialVersionUID = 1L;
  /**
   * Single shared instance; the constructor is protected so subclasses such as the pseudo-array
   * storage can extend this class.
   */
  private static final StorageActivityClassParameter INSTANCE = new StorageActivityClassParameter();
  /**
   * Any non-null value counts as one unit of memory, however many children it holds; null weighs
   * zero.
   */
  private static final int MEMORY_WEIGHT = 1;

  protected StorageActivityClassParameter() {}

  public static StorageActivityClassParameter getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageActivityClassParameterArray getArrayStorage() {
    return StorageActivityClassParameterArray.getInstance();
  }

  private static Storage getDispatch() {
    // Looked up anew on each call rather than cached, so every forwarded method acts on whatever
    // storage the current thunk returns.
    return EvaluationEnvironment.getThunk().getStorageActivityClassParameter();
  }

  @Override
  public Class getStorageClass() {
    return getDispatch().getStorageClass();
  }

  @Override
  public boolean isInstance(Object o) {
    return getDispatch().isInstance(o);
  }

  @Override
  public Object[] newArray(int size) {
    return getDispatch().newArray(size);
  }

  @Override
  public long getMemoryWeight(Object storageValue) {
    return storageValue == null ? 0L : MEMORY_WEIGHT;
  }

  @Override
  public Object storageValueOf(Type expectedType, Object value) {
    return getDispatch().storageValueOf(expectedType, value);
  }

  @Override
  public Object nullOf(Object nullStorageValue) {
    return getDispatch().nullOf(nullStorageValue);
  }

  @Override
  public Object fromTypedValueStorage(Type expectedType, Object typedValueStorage) {
    return getDispatch().fromTypedValueStorage(expectedType, typedValueStorage);
  }

  @Override
  public Object toTypedValueStorage(Type expectedType, Object storageValue) {
    return getDispatch().toTypedValueStorage(expectedType, storageValue);
  }

  @Override
  public Object deepCopyOf(Object storageValue) {
    return getDispatch().deepCopyOf(storageValue);
  }

  @Override
  protected Value doSelect_stringIndex(
          Value value,
          String stringIndex,
          Select.SelectIndex[] remainingIndices,
          Value defaultValue,
          Session session,
          boolean isInsideSysRule) {
    // An array stands for the parameter list itself, while a single parameter is searched through
    // its children; null leaves nothing to search and is rejected in the lookup below.
    Object storageObject  = value.getValue();
    try {
      PortableNamedTypedValueWithChildren[] activityClassParameterArray;
      if (storageObject instanceof PortableNamedTypedValueWithChildren[]) {
        activityClassParameterArray = (PortableNamedTypedValueWithChildren[]) storageObject;
      } else if (storageObject != null) {
        activityClassParameterArray = ((PortableNamedTypedValueWithChildren) storageObject).children();
      } else {
        activityClassParameterArray = null;
      }
      // The remaining indices and the default value are passed on to the found child's select, so
      // deeper lookups continue from that child.
      Value bean =  getActivityClassParameter(activityClassParameterArray, stringIndex);
      return bean.select(remainingIndices, defaultValue, session, isInsideSysRule);
    } catch (InvalidTypeException e) {
      // An InvalidTypeException from converting the child is reported with the same message as a
      // missing key, and the original is kept as the cause.
      throw new IllegalArgumentException("Invalid index: Cannot index bean property '" + stringIndex + "'", e);
    }
  }

  /**
   * Linear, case-insensitive match on name, so with duplicate names the first in array order wins;
   * for example, key "Amount" matches a child named "amount". A null array or no match both throw
   * IllegalArgumentException rather than yielding a default.
   */
  private static Value getActivityClassParameter(PortableNamedTypedValueWithChildren[] activityClassParameterArray, String key) throws InvalidTypeException {
    if (activityClassParameterArray == null) {
      throw new IllegalArgumentException("Invalid index: Cannot index bean property '" + key + "'");
    }
    for (PortableNamedTypedValueWithChildren acp : activityClassParameterArray) {
      if (key.equalsIgnoreCase(acp.getName())) {
        return API.typedValueToValue(acp);
      }
    }
    throw new IllegalArgumentException("Invalid index: Cannot index bean property '" + key + "'");
  }
  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type type, Object value) {
    try {
      if (value instanceof PortableNamedTypedValueWithChildren[]) {
        PortableNamedTypedValueWithChildren[] valueArray = (PortableNamedTypedValueWithChildren[]) value;
        // Layout for an array: its length, then each element as a child count followed by its
        // children. Example: two elements, the first with three children and the second null,
        // yield 2, 3, the three child values, then 0.
        outputStream.writeInt(valueArray.length);
        for (PortableNamedTypedValueWithChildren acp : valueArray) {
          writeChildrenBytes(outputStream, acp);
        }
      } else {
        // Anything that is not an array is cast to a single parameter, so a null value reaches
        // writeChildrenBytes and is written as a zero count.
        writeChildrenBytes(outputStream, (PortableNamedTypedValueWithChildren) value);
      }
    } catch (InvalidTypeException e) {
      throw new IllegalArgumentException("Failed to get bytes of bean", e);
    }
  }

  private void writeChildrenBytes(ByteProcessingOutputStream outputStream, PortableNamedTypedValueWithChildren acp)
          throws InvalidTypeException {
    // A null parameter and one with null children both write only a count of 0; otherwise each
    // child is turned into a Value and written through Value.writeBytes.
    if (acp != null && acp.children() != null) {
      PortableNamedTypedValueWithChildren[] acpArray = acp.children();
      outputStream.writeInt(acpArray.length);
      for (PortableNamedTypedValueWithChildren childAcp : acpArray) {
        Value.writeBytes(outputStream, API.typedValueToValue(childAcp));
      }
    } else {
      outputStream.writeInt(0);
    }
  }

  @Override
  public void toJson(
          JsonContext jsonContext, Writer writer, Object value, Type type)
          throws IOException {

    // Only null has a JSON form here; any non-null value throws, and fromJson likewise accepts
    // only the null keyword.
    if (value != null) {
      throw JsonRuntimeException.receivedButExpected(value, JsonReader.NULL);
    }
    writer.write("null");
  }

  @Override
  public Object fromJson(Type type, JsonReader reader) throws IOException {
    reader.expectKeyword(JsonReader.NULL);
    return null;
  }

  @Override
  public boolean isImmutable() {
    // Declared mutable, unlike StorageActor; copying is left to the forwarded deepCopyOf.
    return false;
  }

}
