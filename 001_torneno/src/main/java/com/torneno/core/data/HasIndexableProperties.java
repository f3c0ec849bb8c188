package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * Provides access to the indexable properties of an object.
 *
 */
@SuppressWarnings("rawtypes")
public interface HasIndexableProperties {

  /**
   * Returns the value of the named property.
   * @param propertyName The name of the property we would like. It is the responsibility of the provider to decide if this is a valid property for their object.
   * @return A portable representation of the value of the property.
   */
  Value getProperty(String propertyName);

  /**
   * A concise list of all properties in this object
   * @return A flattened map collection of all the properties and their values for this object
   */
  Map<String,Value> getAllProperties();
}
