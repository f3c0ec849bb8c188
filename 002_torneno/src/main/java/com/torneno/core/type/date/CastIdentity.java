/*
 * Passes date values through unchanged, as the shared identity cast does. Integer dates, whether
 * single values or items of an object array, first go through the date-range warning check.
 */
package com.torneno.core.type.date;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "Same result, but includes warnings for date, so structured in date package")
public class CastIdentity extends com.torneno.core.type.common.CastIdentity {

  public CastIdentity() {
    super(null);
  }

  public CastIdentity(Object NULL) {
    super(NULL);
  }

  @Override
  protected Object validate(Object value) {
    // The return value of dateFromInt is discarded, since only its warning matters here. Values
    // that are not Integer are not checked.
    if (value instanceof Integer) {
      CastNumber.dateFromInt((Integer) value);
    }
    return value;
  }

  @Override
  protected Object validateVector(Object listValue) {
    // Lists that are not Object arrays are returned without any checks.
    if (listValue instanceof Object[]) {
      Object[] list = (Object[]) listValue;

      for (Object item : list) {
        validate(item);
      }
    }

    return listValue;
  }

}
