package com.torneno.core.util;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Mutable fluent builder for a {@code Record} of a given record type. Field values are kept in field order and
 * turned into a Record by {@link #toValue()} or {@link #toRecord()}.
 */
public final class FluentRecord implements FluentFieldAddressable {

    private static final String WRONG_TYPE_FOR_FIELD = "The field \"%s\" is of type %s, but received %s";
    private static final String FIELD_NOT_FOUND = "Record %s has no field named %s.";
    private final Type type;
    /**
     * Both maps hold exactly the record's fields in field order. put never adds keys, so the field
     * set and order are fixed at creation.
     */
    private final Map<String, Object> valuesMap;
    private final Map<String, Type> typesMap;

    private FluentRecord(Type type, Map<String, Object> valuesMap, Map<String, Type> typesMap) {
        this.type = type;
        this.valuesMap = valuesMap;
        this.typesMap = typesMap;
    }

    @Override
    public Value<?> get(String key) {
      // Unlike FluentDictionary, a null key throws IllegalArgumentException here.
      Preconditions.checkArgument(key != null, "Parameter key should not be null.");
      final Type propertyType = typesMap.get(key);
      if (propertyType == null) {
        throw createFieldNotFoundException(key);
      }
      // A field that was never set gives the field type's value of a null storage object.
      return propertyType.valueOf(valuesMap.get(key));
    }

    /**
     * Put a value in the FluentRecord.
     * This will modify the current value instead of creating a new new FluentRecord.
     */
    @Override
    public FluentRecord put(String key, Value<?> value) {
      Preconditions.checkArgument(value != null, "Parameter value should not be null.");
      // A null key finds no field type and is reported as field not found.
      final Type fieldType = typesMap.get(key);

      if (fieldType == null) {
        throw createFieldNotFoundException(key);
      }

      final Type<?> valueType = value.getType();
      // A non-Variant value for a Variant field is wrapped whole, so its own type stays inside the
      // Variant.
      if (Type.VARIANT.equals(fieldType) && !Type.VARIANT.equals(valueType)) {
        return put(key, (Object) new Variant(value)); // Record field of type Variant with Value containing a non-Variant type
      }
      // Otherwise the types must be equal. No casting happens here.
      Preconditions.checkArgument(fieldType.equals(valueType), String.format(WRONG_TYPE_FOR_FIELD, key, fieldType, valueType));
      return put(key, value.getValue());
    }

    /**
     * Put a value in the FluentRecord. Type casting is the callers responsibility here.
     */
    public FluentRecord put(String key, Object value) {
      Preconditions.checkArgument(key != null, "Parameter key should not be null.");
      // Unknown keys are rejected, not added, so the field list keeps matching the record type.
      if (!valuesMap.containsKey(key)) {
        throw createFieldNotFoundException(key);
      }
      valuesMap.put(key, value);
      return this;
    }

    private IllegalArgumentException createFieldNotFoundException(String key) {
      return new IllegalArgumentException(String.format(FIELD_NOT_FOUND, type.getTypeName(), key));
    }

    /**
     * Create a {@link Value} containing a Record that has all of the fields previously added to the FluentRecord.
     */
    @Override
    public Value<?> toValue() {
      // Values are passed by position, in the field order captured at creation.
      return type.valueOf(new Record(type, valuesMap.values().toArray()));
    }

    /**
     * Create a {@link Record} that has all of the field's previously added to the FluentRecord.
     */
    public Record toRecord() {
      return new Record(type, valuesMap.values().toArray());
    }

    public static FluentRecord create(Value<Record> valueRecord) {
      Preconditions.checkArgument(!Value.isNull(valueRecord), "Cannot create a FluentRecord with a null value.");
      final Record record = valueRecord.getValue();
      final Type.PropertyDescriptor[] properties = record.getInstanceProperties();
      final Map<String, Object> valuesMap = new ListOrderedMap();
      final Map<String, Type> typesMap = new ListOrderedMap();
      // Names come from the instance properties, but values and types come from the record's
      // per-index accessors. The properties must have at least getFieldCount entries.
      for (int i = 0; i < record.getFieldCount(); i++) {
        final String propertyName = properties[i].getName();
        valuesMap.put(propertyName, record.getAtIndex(i));
        typesMap.put(propertyName, record.getType(i));
      }
      return new FluentRecord(record.getType(), valuesMap, typesMap);
    }

    public static FluentRecord create(Type type) {
      Preconditions.checkArgument(type != null, "Cannot create a FluentRecord with a null type.");
      Preconditions.checkArgument(type.isRecordType(), "Cannot create a FluentRecord with a non record type.");
      final Type.PropertyDescriptor[] properties = type.getInstanceProperties();
      final Map<String, Object> valuesMap = new ListOrderedMap();
      final Map<String, Type> typesMap = new ListOrderedMap();
      for (int i = 0; i < properties.length; i++) {
        final Type.PropertyDescriptor property = properties[i];
        // Every field starts as Java null.
        valuesMap.put(property.getName(), null);
        typesMap.put(property.getName(), property.getType());
      }
      return new FluentRecord(type, valuesMap, typesMap);
    }
}
