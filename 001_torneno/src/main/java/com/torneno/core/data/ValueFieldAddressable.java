package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.WithImmutabilityValidation;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.List;

/**
 * An interface for more easily working with .get(name) or .get(index) on "structured" data values that have multiple fields
 */
public interface ValueFieldAddressable {
  /**
   * Fetches the value for the field with the given name.
   *
   * @param name the field name
   * @return the value for the field with the given name
   * @throws InvalidTypeException 
   */
  @ObjectiveCName("valueForKey:") 
  Value getValue(String name) throws InvalidTypeException;

  /**
   * Fetches the value for the field with the given name.
   *
   * @param name the field name
   * @param immutabilityValidation a strategy for validating that certain data is immutable
   * @return the value for the field with the given name
   */
  @ObjectiveCName("valueForKey:withImmutabilityValidation:")
  Value getValue(String name, WithImmutabilityValidation immutabilityValidation);
  
  /**
   * Fetches the value at the given integer index.
   * 
   * @param index an index into a data value.
   * @return the value at the given index
   */
  @ObjectiveCName("valueAtIndex:")
  Value getValueAtIndex(int index);
  
  /**
   * Gets the fields as list in sorted order.
   * 
   * @return this data value's fields as list in sorted order
   */
  @ObjectiveCName("fieldsAsList")
  List<Value> getFieldsAsList();
  
  /**
   * Sets the field with the given name, using the session, and returns the result as a
   * ValueFieldAddressable.
   */
  @ObjectiveCName("setWithSession:key:value:")
  ValueFieldAddressable set(Session session, String key, Value value);
  
  /**
   * Sets the field at the given integer index, using the session.
   */
  @ObjectiveCName("setWithSession:index:value:")
  ValueFieldAddressable set(Session session, int index, Value value);
  
  /**
   * Keys and values are paired by position, so both arrays are expected to be the same length.
   */
  @ObjectiveCName("setAllWithSession:keys:values:")
  ValueFieldAddressable setAll(Session session, String[] keys, Value[] values);
  
  /**
   * Indices and values are paired by position, as in the key form above.
   */
  @ObjectiveCName("setAllWithSession:indices:values:")
  ValueFieldAddressable setAll(Session session, int[] indices, Value[] values);
}
