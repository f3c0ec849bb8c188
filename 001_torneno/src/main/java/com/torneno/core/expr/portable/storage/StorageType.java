/*
 * Holds the singleton storage handler for values that are themselves Type objects. Strings and
 * numbers become Types through Type.getType, and typed-storage conversion falls back to looking up
 * any other object's toString. Parameters come in three forms: plain (null becomes ""), element
 * (null stays null) and a tuple that pairs a parameter with the expected type's ID. JSON output
 * depends on the context's TypeJsonEnum override and on whether array elements use the flattened
 * variant form. Reading accepts either such a brace-wrapped typed value or a bare token decoded by
 * TypeJsonEnum.ANY.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

public final class StorageType extends StorageAtom<Type> {
  private static final long serialVersionUID = 1L;
  private static final StorageType INSTANCE = new StorageType();
  static final Type[] EMPTY_ARRAY = new Type[0];
  private static final int MEMORY_WEIGHT = 1;

  private StorageType() {
    // Singleton
  }

  public static StorageType getInstance() {
    return INSTANCE;
  }

  public StorageTypeArray getArrayStorage() {
    return StorageTypeArray.getInstance();
  }

  public Class getStorageClass() {
    return Type.class;
  }

  public Type getDeprecatedNull() {
    return Type.NULL;
  }

  public boolean isInstance(Object o) {
    return o instanceof Type;
  }

  public Type[] newArray(int size) {
    // A size of 0 reuses the shared EMPTY_ARRAY instead of allocating.
    return size != 0 ? new Type[size] : EMPTY_ARRAY;
  }

  public long getMemoryWeight(Type storageValue) {
    return storageValue == null ? 0L : MEMORY_WEIGHT;
  }

  /**
   * A String or Number is looked up through the matching Type.getType overload; any other non-Type
   * object is rejected.
   */
  public Type storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    } else if (isInstance(value)) {
      return (Type) value;
    } else if (value instanceof String) {
      return Type.getType((String) value);
    } else if (value instanceof Number) {
      return Type.getType((Number) value);
    } else {
      throw storageValueOfError(expectedType, value);
    }
  }

  public Type toTypedValueStorage(Type<Type> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof Type) {
      return (Type) storageValue;
    }
    // Any non-Type object is converted through its toString, so the result depends entirely on
    // Type.getType accepting that text.
    String string = storageValue.toString();
    return Type.getType(string);
  }

  public Type fromTypedValueStorage(Type<Type> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    } else if (typedValueStorage instanceof Type) {
      return (Type) typedValueStorage;
    }
    String string = typedValueStorage.toString();
    return Type.getType(string);
  }

  /**
   * Null becomes an empty string here, while asParameterElement below keeps null as null.
   */
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return "";
    }
    return ((Type) storageValue).asParameter();
  }

  public Object asParameterElement(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    return ((Type) storageValue).asParameter();
  }

  /**
   * Combines the parameter with expectedType's type ID, so expectedType must be non-null. An
   * Integer parameter gives a primitive int[] pair, for example {7, typeId}. Anything else,
   * including the "" produced for null, gives an Object[] pair such as {"", typeId}.
   */
  public Object asParameterTuple(Type expectedType, Object storageValue) {
    Object o = asParameter(expectedType, storageValue);
    if (o instanceof Integer) {
      return new int[] {((Integer) o).intValue(), expectedType.getTypeId().intValue()};
    }
    return new Object[] {o, expectedType.getTypeId().intValue()};
  }

  public Type deepCopyOf(Type object) {
    return object;
  }

  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<Type> type, Type value) {
    value.writeBytes(outputStream);
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Type value, Type type) throws IOException {
    // Uses the context's TypeJsonEnum override when one is present, otherwise ID_QNAME.
    jsonContext.getTypeJsonEnumOverride().orElse(TypeJsonEnum.ID_QNAME).toJson(writer, value);
  }

  @Override
  public void toJsonArrayElement(JsonContext jsonContext, Writer writer, Type value, Type componentType) throws IOException {
    // In flatten mode each element becomes {"<typeKey>":<componentType>,"<typeValueKey>":<value>}.
    // The component type defaults to the ID_QNAME_LOCAL encoding, and the value key is left out
    // entirely when the value is null.
    if (jsonContext.isFlattenVariant()) {
      JsonConstants jsonConstants = jsonContext.getJsonConstants();
      writer.write('{');
      writer.write('"');
      writer.write(jsonConstants.getTypeKey());
      writer.write("\":");
      jsonContext.getTypeJsonEnumOverride().orElse(TypeJsonEnum.ID_QNAME_LOCAL).toJson(writer, componentType);
      if (value != null) {
        writer.write(',');
        writer.write('"');
        writer.write(jsonConstants.getTypeValueKey());
        writer.write("\":");
        toJson(jsonContext, writer, value, componentType);
      }
      writer.write('}');
    } else {
      toJson(jsonContext, writer, value, componentType);
    }
  }

  @Override
  public Type fromJson(Type type, JsonReader reader) throws IOException {
    Serializable token = reader.peekToken();

    // An open brace means the value was written in the wrapped form, with its type and value
    // stored as separate keys.
    if (token == JsonReader.OPEN_BRACE) {
      // The brace is consumed first because readTypedValueAfterOpenBrace starts reading just after
      // it.
      reader.next();
      Value v = StorageVariant.readTypedValueAfterOpenBrace(reader);
      if (v == null) {
        return null;
      }
      Object o = v.getValue();
      if (o == null) {
        return null;
      }
      // A typed value whose content is not a Type is rejected, and the error reports the requested
      // type against the type found.
      if (o instanceof Type) {
        return (Type) o;
      }
      throw JsonRuntimeException.receivedButExpected(type, v.getType());
    }
    // Any other token is consumed and decoded by TypeJsonEnum.ANY.
    return TypeJsonEnum.ANY.fromJsonObject(reader.next());
  }

  @Override
  public String getJsonValueKey(JsonConstants jsonConstants) {
    // Gives the same typeValueKey that toJsonArrayElement writes for the value in flatten mode.
    return jsonConstants.getTypeValueKey();
  }
}
