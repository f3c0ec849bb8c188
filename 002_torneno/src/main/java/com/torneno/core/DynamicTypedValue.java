package com.torneno.core;

import com.torneno.suiteapi.type.TypedValue;

/**
 * A typed value built from a snapshot of a {@link DynamicValue} that keeps a reference to the underlying DynamicValue
 */
public class DynamicTypedValue extends TypedValue {

  private DynamicValue dynamicValue;

  public DynamicTypedValue(DynamicValue dynamicValue) {
    // Taking the snapshot evaluates the read expression if that has not happened yet. Construction
    // can therefore throw BindRuntimeException.
    super(API.valueToTypedValue(dynamicValue.getSnapshotOfValue()));
    this.dynamicValue = dynamicValue;
  }

  public DynamicValue getDynamicValue() {
    return dynamicValue;
  }
}
