/*
 * Removes the first n elements of a list, or of a scalar cast to its list type, and returns the
 * remaining elements with the same list type.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * This function will remove the given first N number of items from the List
 */
public class DropLeft extends Function implements Constants { 
  public Value eval(EvalPath p, Value[] args, AppianScriptContext asc){
    nullCheck(args, 2, 2);

    Value value = args[0];
    Type t = value.getType();
    int n   = (args[1]).intValue();
    // A value of Integer.MIN_VALUE from intValue is treated as a null count and rejected before
    // the negative check.
    if(n == Integer.MIN_VALUE) throw new NullPointerException("A null parameter has been passed.");
    if(n < 0) throw new FunctionException("Invalid drop count: cannot be <0");

    Type et;
    try {
      if(t.isListType()) {
        et = t.typeOf();
      } else {
        t = t.listOf();
        value = t.cast(value, asc.getSession());
        et = t.typeOf();
      }
    } catch(InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }

    Object ov = value.getValue();
    // A list whose array is null has nothing to drop and is returned as it is.
    if(ov == null) return value;
    int rl = Array.getLength(ov);
    // The result length is clamped at zero, and the loop runs rl - n times. So [a,b,c,d] with n =
    // 1 copies elements 1 to 3, while n = 5 gives an empty list.
    Object rv = et.newArray( Math.max(rl - n, 0) );

    //try to build new array
    for(int i = 0; i < rl - n; i++) {
      Object o = Array.get(ov, n + i);
      Array.set(rv, i, o);
    }
    return t.valueOf(rv);
  }
}
