/*
 * Implements iseven(). op delegates each integer item to the static isEven, which is also callable
 * directly, and null items give false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;

public class IsEven extends UniformBooleanFromInteger {
    public static final String FN_NAME = "iseven";


    @Override
    public Integer op(Integer item) {
      return isEven(item);
    }

    public static Integer isEven(Integer item) {
        if (item == null) {
            return Constants.BOOLEAN_FALSE;
        }
        int num = item;
        if (num == Integer.MIN_VALUE) {
          return Constants.BOOLEAN_FALSE;
        }
        // Parity is read from the lowest bit, which also works for negatives in two's complement:
        // 6 & 1 is 0, so true; -3 & 1 is 1, so false.
        return (num & 1) == 0 ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    }

}
