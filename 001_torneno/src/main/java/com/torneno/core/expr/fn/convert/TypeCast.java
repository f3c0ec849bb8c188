/*
 * Implements typecast. Evaluation converts the first argument into a Type and casts the second
 * argument to it using the session. Static analysis predicts the result's structure from a literal
 * type argument when it can, and otherwise falls back to unknown.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * The <em>typecast</em> function will cast a value of any type to any value of
 * any other type. The interpretation of this operation depends on the types and
 * values involved.
 */
public class TypeCast extends PublicFunction {

  public static final String FN_NAME = "typecast";

  @Override
  public Value eval(
    EvalPath evalPath,
    Value[] value,
    AppianScriptContext context)
      throws ScriptException {
    // Exactly two arguments are required: the target type first, then the value to cast.
    check(value, 2, 2);

    Value fromValue = value[1];
    Type toType;
    try {
      toType = Type.TYPE.castStorage(value[0], context.getSession());
    } catch (InvalidTypeException e) {
      // A failure in either step, the type conversion here or the cast below, is rethrown as a
      // FunctionException that names the inputs.
      throw new FunctionException("Invalid type " + value[0] + " for typecast " + fromValue, e);
    }
    try {
      return toType.cast(fromValue, context.getSession());
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type for typecast to " + toType + " from " + fromValue, e);
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // A non-null literal analysis wins. Otherwise, only a value-only first argument yields a typed
    // structure.
    Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null) {
      return result;
    }
    try {
      if (body[0].isValueOnly()) {
        Value v = body[0].getValue();
        Type toType = Type.TYPE.castStorage(v, bindings.getSession());
        return new StructureType(toType);
      }
    } catch (Exception e) {
      // couldn't analyze
    }
    // Reached when the first argument is not value-only or any step above throws, including an
    // empty body whose index read fails.
    return Structure.unknown();
  }

}
