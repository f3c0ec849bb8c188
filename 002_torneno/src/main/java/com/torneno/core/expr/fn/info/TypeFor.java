package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Function to get type of a value, optionally drilling into the type
 * of the internal value in case of deep values
 */
public class TypeFor extends Function implements Constants {

  /**
   * One argument is required. An optional second argument, read as a boolean, turns on drilling;
   * without it the outermost type is returned.
   */
  @Override
  public Value eval(EvalPath path, Value<?>[] args, AppianScriptContext context) {
    check(args, 1);
    Value value = args[0];
    boolean drill = false;
    if (args.length > 1) {
      drill = args[1].booleanValue();
    }
    if (!drill) {
      return Type.TYPE.valueOf(value.getType());
    } else {
      // Drill to the type of an internal value, not just the outermost type
      Object storageValue = value.getValue();
      com.torneno.core.expr.portable.Type runtimeTypeOf = value.getType();
      // Unwrap nested variants down to the innermost one
      while (storageValue instanceof Variant) {
        Variant variant = (Variant) storageValue;
        storageValue = variant.getValue();
        runtimeTypeOf = variant.getType();
      }
      return Type.TYPE.valueOf(runtimeTypeOf);
    }
  }

}
