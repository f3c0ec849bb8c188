/*
 * Date identity cast that returns values unchanged, but first passes each Integer, alone or inside
 * an Object[], through CastNumber.dateFromInt for its warning checks.
 */
package com.torneno.core.type.date;

public class CastIdentity extends com.torneno.core.type.common.CastIdentity {

  public CastIdentity() {
    super(null);
  }

  /**
   * NULL is handed to the shared identity base; the no-argument constructor passes null.
   */
  public CastIdentity(Object NULL) {
    super(NULL);
  }

  @Override
  protected Object validate(Object value) {
    if (value instanceof Integer) {
      CastNumber.dateFromInt((Integer) value);
    }
    return value;
  }

  @Override
  protected Object validateVector(Object listValue) {
    // Vectors that are not Object[], such as primitive arrays, are returned without any checks.
    if (listValue instanceof Object[]) {
      Object[] list = (Object[])listValue;
      int length = list.length;
      for (int i = 0; i < length; i++) {
        validate(list[i]);
      }
    }
    return listValue;
  }

}
