package com.torneno.core.expr.fn.info;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class TypeFor extends PublicFunction {
  public static final String FN_NAME = "typefor";

  /**
   * <b>Expression</b>: typefor(x)<br>
   * <b>Description</b>: If x is variant, return the type of the content of this variant, otherwise return the type of x.
   * If drill is specified and is true, then this will find the variant-within-variant type.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1);
    Value v = value[0];

    // Without a true second argument, the declared type is returned even when the value is a
    // variant.
    boolean drill = false;
    if (value.length > 1) {
      drill = value[1].booleanValue();
    }
    if (!drill) {
      return Type.TYPE.valueOf(v.getType());
    }
    Object storageValue = v.getValue();
    Type<?> runtimeTypeOf = v.getType();

    // Since variants can be nested within variants, drill into
    // value to find the actual type this variant represents.
    while (storageValue instanceof Variant) {
      // Each pass keeps the type of the variant just opened, so the result is the innermost
      // variant's type.
      Variant variant = (Variant) storageValue;
      storageValue = variant.getValue();
      runtimeTypeOf = variant.getType();
    }
    return Type.TYPE.valueOf(runtimeTypeOf);
  }
}
