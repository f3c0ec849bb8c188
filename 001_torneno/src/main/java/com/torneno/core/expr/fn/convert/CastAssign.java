package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

/**
 * Special function supporting this expression:
 *
 * fn!castassign(t, x) => fn!cast(t, x) assigned to the same LValue as x
 *
 * If x is not an Assignment, x is returned unchanged.
 *
 */
public class CastAssign extends Function {
  public static final String FN_NAME = "castassign";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2, 2);
    final Type targetType = Type.getType(Integer.valueOf(value[0].intValue()));
    final Value v = value[1];
    final Type vType = v.getType();
    // When the value already has the target type, it is returned as is, including any assignment
    // target it carries.
    if (targetType.equals(vType))
    {
      // Nothing to do; short-circuit
      return v;
    }
    else if (v instanceof Value.Assignment)
    {
      Session session = context.getSession();
      final Value.Assignment a = (Value.Assignment) v;
      // The cast produces a plain value, so the id, operator and indices are reattached. This
      // makes the converted value assign to the same target as x.
      return targetType.cast(v, session)
        .assign(a.getId(), a.getOperator(), a.getIndices());
    }

    // Values that are not assignments are returned without being cast.
    return v;
  }
}
