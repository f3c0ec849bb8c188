/*
 * Reports, as a boolean Value, whether a list argument holds at least one null element. eval
 * validates the argument count and passes the value to the static isAnyNull, which inspects the
 * underlying Java array. Object arrays are scanned first for Java nulls and then for values the
 * element type treats as null. Other arrays are read reflectively, and both tests apply to each
 * element in one pass.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/** Returns true if any element in an array is null, false otherwise. */
public class IsAnyNull 
  extends Function 
  implements Constants {

	@Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    check(value, 1, 1);
		return Type.BOOLEAN.valueOf(isAnyNull(value[0]));
	}
  
  /**
   * Returns the Integer boolean constants, which eval wraps in a BOOLEAN Value; a null underlying
   * value or a zero-length array gives false.
   */
  public final static Integer isAnyNull(Value listValue) {
    Object list = listValue.getValue();
    if (list == null) {
      return BOOLEAN_FALSE;
    }
    
    // On the object-array path, a raw null found in the first pass returns true before typeOf is
    // called, so such a list answers true even when its element type cannot be resolved.
    if (list instanceof Object[]) {
      // Handle object arrays
      Object[]arr = (Object[])list;
      int len = arr.length;
      if (len > 0) {
        Type listType = listValue.getType();
        try {
          // Check for null elements directly
          for (int i = 0; i < len; i++) {
            Object val = arr[i];
            if (val == null) {
              return BOOLEAN_TRUE;
            }
          }
          
          // Check elements with the element type's isNull function
          Type elementType = listValue.getType().typeOf();
          for (int i = 0; i < len; i++) {
            Object val = arr[i];
            if (elementType.isNull(val)) {
              return BOOLEAN_TRUE;
            }
          }
        } catch(InvalidTypeException ite) {
          throw new FunctionException("Could not obtain type of " + listType + ": " + ite.getMessage(), ite);
        }
        
      }
      
    } else {
      // For primitive arrays, java.lang.reflect.Array boxes each element as it reads it; here
      // typeOf is resolved before any element is checked, so an unresolvable type fails even for a
      // list with no nulls.
      int len = Array.getLength(list);
      if (len > 0) {
        Type listType = listValue.getType();
        try {
          Type elementType = listValue.getType().typeOf();
          for (int i = 0; i < len; i++) {
            Object val = Array.get(list,i);
            if (val == null || elementType.isNull(val)) {
              return BOOLEAN_TRUE;
            }
          }
        } catch(InvalidTypeException ite) {
          // A type that cannot be resolved becomes a FunctionException naming the list type and
          // keeping the cause.
          throw new FunctionException("Could not obtain type of " + listType + ": " + ite.getMessage(), ite);
        }

      }
      
    } 
    
    return BOOLEAN_FALSE;
  }
}
