/*
 * Wraps one record type as an editable field map. valuesMap holds each field's raw storage value
 * and typesMap its declared type, both keyed by field name and filled for every field by either
 * create overload. get rewraps a stored value in its field type, while put checks that the field
 * exists (and, for Value input, that its type matches) before storing. toRecord lays the values
 * back out in the type's property order, so the record is only built when toValue or toRecord is
 * called.
 */
package com.torneno.core.util;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FluentRecord implements FluentFieldAddressable {
  

  private final Type type;
  /**
   * Holds unwrapped storage values. A key that is present with a null value is a field not yet
   * set, while a missing key is not a field of this type.
   */
  private final Map<String, Object> valuesMap;
  private final Map<String, Type> typesMap;

  private static final String WRONG_TYPE_FOR_FIELD = "The field \"%s\" is of type %s, but received %s";

  private static final String FIELD_NOT_FOUND = "Record %s has no field named %s.";

  private FluentRecord(Type type, Map<String, Object> valuesMap, Map<String, Type> typesMap) {
    this.type = type;
    this.valuesMap = valuesMap;
    this.typesMap = typesMap;
  }

  @Override
  public Value<?> get(String key) {
    PortablePreconditions.checkArgument(key != null, "Parameter key should not be null.");

    Type propertyType = typesMap.get(key);
    if (propertyType == null) {
      throw createFieldNotFoundException(key);
    }

    // Rewraps the raw value, which put(String, Value) unwrapped, in the field's declared type.
    return propertyType.valueOf(valuesMap.get(key));
  }

  @Override
  public FluentRecord put(String key, Value<?> value) {
    PortablePreconditions.checkArgument(value != null, "Parameter value should not be null.");

    Type fieldType = typesMap.get(key);
    if (fieldType == null) {
      throw createFieldNotFoundException(key);
    }
    Type<?> valueType = value.getType();
    // A VARIANT field accepts any value by wrapping it in a Variant. The Object cast sends the
    // Variant to put(String, Object) instead of back into this overload.
    if (Type.VARIANT.equals(fieldType) && !Type.VARIANT.equals(valueType)) {
      return put(key, (Object) new Variant(value));
    }
    // Every non-VARIANT field needs exactly the value's type, and no cast is attempted.
    PortablePreconditions.checkArgument(
        fieldType.equals(valueType), String.format(WRONG_TYPE_FOR_FIELD, key, fieldType, valueType)
    );

    return put(key, value.getValue());
  }

  public FluentRecord put(String key, Object value) {
    PortablePreconditions.checkArgument(key != null, "Parameter key should not be null.");

    // Checks only that the field exists, not its type. This works because both create paths insert
    // every field key, including fields whose value is null.
    if (!valuesMap.containsKey(key)) {
      throw createFieldNotFoundException(key);
    }
    valuesMap.put(key, value);
    return this;
  }

  private IllegalArgumentException createFieldNotFoundException(String key) {
    return new IllegalArgumentException(String.format(FIELD_NOT_FOUND, type.getTypeName(), key));
  }

  @Override
  public Value<?> toValue() {
    return type.valueOf(toRecord());
  }

  @Override
  public Set<String> keySet() {
    return valuesMap.keySet();
  }

  public com.torneno.core.data.Record toRecord() {
    // Reading fields in the type's instance-property order puts each value at the index the Record
    // expects, whatever order the HashMap keeps.
    PropertyDescriptor[] instanceProperties = type.getInstanceProperties();
    final int size = instanceProperties.length;
    Object[] values = new Object[size];
    for (int i = 0; i < size; ++i) {
      values[i] = valuesMap.get(instanceProperties[i].getName());
    }

    return new com.torneno.core.data.Record(type, values);
  }

  /**
   * Constructs a {@code FluentRecord} from a Value Record type. If the Record
   * value is empty, we can't infer types for fields. Therefore, it is required
   * to call {@code create} with a Record type.
   * 
   * @see {@link FluentRecord#create(Type)}
   * 
   * @param valueRecord
   *          the Value Record object.
   * @return a FluentRecord object built from the Value Record.
   */
  @SuppressWarnings("unchecked")
  public static FluentRecord create(Value<com.torneno.core.data.Record> valueRecord) {
    // An empty record value has no per-field types to copy, so this path refuses it and callers
    // use create(Type) instead.
    PortablePreconditions.checkArgument(!Value.isNull(valueRecord),
        "Cannot create a FluentRecord with a null value.");

    com.torneno.core.data.Record record = valueRecord.getValue();

    Map<String, Object> valuesMap = new HashMap<String, Object>();
    Map<String, Type> typesMap = new HashMap<String, Type>();

    Type type = record.getType();
    final int length = type.getKeyLength();
    // Copies field i's stored value and runtime type by position, so the same index addresses the
    // key, the value and the type.
    for (int i = 0; i < length; ++i) {
      String propertyName = type.getKey(i);
      valuesMap.put(propertyName, record.getAtIndex(i));
      typesMap.put(propertyName, record.getType(i));
    }

    return new FluentRecord(record.getType(), valuesMap, typesMap);
  }

  public static FluentRecord create(Type type) {
    PortablePreconditions.checkArgument(type != null,
        "Cannot create a FluentRecord with a null type.");
    PortablePreconditions.checkArgument(type.isRecordType(),
        "Cannot create a FluentRecord with a non record type.");

    PropertyDescriptor[] properties = type.getInstanceProperties();
    Map<String, Object> valuesMap = new HashMap<>();
    Map<String, Type> typesMap = new HashMap<>();
    final int length = properties.length;
    for (int i = 0; i < length; ++i) {
      PropertyDescriptor property = properties[i];
      String propertyName = property.getName();
      // Each field starts unset as null but is still inserted, so put(String, Object) accepts it
      // later.
      valuesMap.put(propertyName, null);
      typesMap.put(propertyName, property.getType());
    }

    return new FluentRecord(type, valuesMap, typesMap);
  }
  
}
