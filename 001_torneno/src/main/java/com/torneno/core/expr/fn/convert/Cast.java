/*
 * Converts a value to a type whose numeric id is the first argument, using the session from the
 * evaluation context. Literal evaluation takes the same path as normal evaluation. At analysis
 * time, a constant type id lets the result structure be that type; otherwise the result structure
 * is unknown.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.LiteralFunction;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.structure.StructureType;

import java.util.Set;

public class Cast extends PublicFunction implements LiteralFunction {
  public static final String FN_NAME = "cast";
  /**
   * The function is registered under two ids with the same name, one in the FN domain and one in
   * the DEFAULT domain.
   */
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  public static final Id FN_ALTERNATIVE_ID = new Id(Domain.DEFAULT,
    FN_NAME);


  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2, 2);
    // The first argument is read as an integer type id and resolved with Type.getType.
    final int u = value[0].intValue();
    final Type targetType = Type.getType(Integer.valueOf(u));
    final Value xV = value[1];
    Session session = context.getSession();
    return targetType.cast(xV, session);
  }

  @Override
  public Value evalAsLiteral(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context)
    throws ScriptException {
    return eval(evalPath, value, context);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, final Structure... body) throws ScriptException {
    // A non-null literal analysis result takes precedence over the type-based analysis below.
    Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null) {
      return result;
    }
    try {
      // The type can be known before evaluation only when the first argument is a constant value.
      if (body[0].isValueOnly()) {
        Value value = body[0].getValue();
        int u = value.intValue();
        Type toType = Type.getType(Integer.valueOf(u));
        return new StructureType(toType);
      }
    } catch (final Exception e) {
      // it's ok - do nothing if the type is unknown - just move on
    }
    // Reached when the first argument is not constant, or when reading or resolving the type id
    // threw; those exceptions are swallowed.
    return Structure.unknown();
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
