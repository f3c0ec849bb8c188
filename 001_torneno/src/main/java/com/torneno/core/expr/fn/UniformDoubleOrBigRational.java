/*
 * Applies a per-number op to scalars or lists, computing in BigRational when the arguments
 * condense to a BigRational type and in Double otherwise. Subclasses supply op; the default leaves
 * each number unchanged.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public abstract class UniformDoubleOrBigRational extends PublicDynamicUniformFunction {
  private static final long serialVersionUID = 1L;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The argument types are condensed first so the whole call uses one numeric kind: a result of
    // BIG_RATIONAL or LIST_OF_BIG_RATIONAL selects the BigRational parameters, and anything else
    // selects Double.
    Type returnType = Condense.condenseType(getTypeArray(value));
    UniformFunctionParameters args;
    if (Type.BIG_RATIONAL.equals(returnType) || Type.LIST_OF_BIG_RATIONAL.equals(returnType)) {
      args = new UniformFunctionParameters<>(true, Type.BIG_RATIONAL,
          Type.LIST_OF_BIG_RATIONAL, Type.BIG_RATIONAL, Type.LIST_OF_BIG_RATIONAL, null);
    } else {
      args = new UniformFunctionParameters<>(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.DOUBLE, Type.LIST_OF_DOUBLE,
          null);
    }

    return eval1(evalPath, value, context, args);
  }

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    // The op result is wrapped with the return type chosen in eval.
    return args.getReturnType().valueOf(op((Number) value.getValue()));
  }

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    // The result array has the same length and order as the input.
    Number[] array = (Number[]) value.getValue();
    Number[] result = new Number[array.length];
    for (int i = 0; i < array.length; ++i) {
      Number item = array[i];
      // Null elements are not passed to op; they stay null unless the parameters carry a value for
      // null arguments.
      if (item != null) {
        result[i] = op(item);
      } else if (args.getReturnValueForNullArguments() != null) {
        result[i] = (Number) args.getReturnValueForNullArguments();
      }
    }
    return args.getReturnListType().valueOf(result);
  }

  // Subclasses override this to transform each number; the default returns it unchanged.
  public Number op(Number item) {
    return item;
  }

  @Override
  protected boolean supportsVariants() {
    return false;
  }
}
