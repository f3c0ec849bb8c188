package com.torneno.core.type.list_of_union;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

/**
 * Converts an array of numbers into an array of Variants, each holding the value that the
 * configured union type builds from an int.
 */
public class CastNumber extends Cast {
  /**
   * The union type whose valueOf wraps each element.
   */
  private Type unionType;
  
  public CastNumber(Type unionTypeId) {
    this.unionType = unionTypeId;
  }
  
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null)
      return null;

    int length = Array.getLength(value);
    Variant[] variant = new Variant[length];

    for (int i = 0; i < length; i++) {
      Number number = valueOf((Number) Array.get(value, i));
      // Doubles are clamped to plus or minus Integer.MAX_VALUE, so 5e9 becomes Integer.MAX_VALUE.
      // Values inside the range are truncated by intValue.
      if (number instanceof Double) {
        double v = number.doubleValue();
        if (v <= -Integer.MAX_VALUE)
          variant[i] = new Variant(unionType.valueOf(-Integer.MAX_VALUE));
        else if (v >= Integer.MAX_VALUE)
          variant[i] = new Variant(unionType.valueOf(Integer.MAX_VALUE));
        else
          variant[i] = new Variant(unionType.valueOf(number.intValue()));
      } else {
        // A null from the inherited valueOf is passed on as null to unionType.valueOf, and the
        // Variant is still created.
        variant[i] = new Variant(unionType.valueOf(number == null ? null : number.intValue()));
      }
    }

    return (T)variant;
  }
}
