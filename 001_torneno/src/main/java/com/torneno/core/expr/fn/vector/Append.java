/*
 * Appends arguments by folding them left to right into the first one. Each step calls Data.append
 * on the running result and the next argument, with the session. Before each step, a null
 * non-record base is rebuilt as a list of the next argument's type, and a null next argument is
 * rebuilt as the base type's null value. That way Data.append gets operands carrying usable types.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

/**
 * Append one or more values to a list.
 */
public class Append extends PublicFunction {

  public static final String FN_NAME = "append";

  /**
   * {@inheritDoc}
   * Overrides evaluation to support when the input {@link Value}s are null and/or empty
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0);
    // Zero arguments give the null type's value, and a single argument is returned as is, with no
    // append.
    if (value.length == 0) {
      return Type.NULL.valueOf(null);
    } else if (value.length == 1) {
      return value[0];
    }

    try {
      Value base = value[0];

      for (int i = 1; i < value.length; i++) {
        Value nextValue = value[i];
        Type nextType = nextValue.getType();
        Type baseType = base.getType();
        // A null base of record type skips this rebuild and goes to Data.append unchanged.
        if (base.isNull() && !baseType.isRecordType()) {
          // A list next argument supplies its own list type and a scalar one is lifted with
          // listOf, so either way base becomes a list of next's element type.
          if (nextType.isListType()) {
            base = nextType.valueOf(nextType.typeOf().emptyOf());
          } else {
            base = nextType.listOf().valueOf(nextType.emptyOf());
          }
        } else if (nextValue.isNull()) {
          // The null next argument is retyped to base's type so both operands of Data.append
          // agree.
          nextValue = baseType.valueOf(baseType.nullOf());
        }
        base = Data.append(base, nextValue, context.getSession());
      }
      return base;
    } catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }
  }

  /**
   * @see com.torneno.core.expr.fn.Function#getSupportedEvaluationEnvironmentTypes()
   */
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
