/*
 * Passes values through unchanged and only checks them. Double values, alone or inside an Object[]
 * list, go through timestampFromDouble so that finite ones raise date warnings.
 */
package com.torneno.core.type.timestamp;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "Same result, but includes warnings for timestamp, so structured in timestamp package")
public class CastIdentity extends com.torneno.core.type.common.CastIdentity {

  public CastIdentity() {
    super(null);
  }

  public CastIdentity(Object NULL) {
    super(NULL);
  }

  @Override
  protected Object validate(Object value) {
    if (value instanceof Double) {
      // The result is discarded; the call matters only for its warnings.
      CastNumber.timestampFromDouble((Double) value);
    }
    return value;
  }

  @Override
  protected Object validateVector(Object listValue) {
    // Primitive arrays and other list forms pass without any check.
    if (listValue instanceof Object[]) {
      Object[] list = (Object[]) listValue;
      for (int i = 0, length = list.length; i < length; ++i) {
        validate(list[i]);
      }
    }
    return listValue;
  }
}
