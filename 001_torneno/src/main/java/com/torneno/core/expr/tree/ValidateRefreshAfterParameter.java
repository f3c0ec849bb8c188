/*
 * Implements a system function with exactly three arguments: a parse tree, a component type and a
 * label name. Both strings are used only to fill the error raised for a dynamic value. The first
 * argument is always returned as given when no error is thrown.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.info.Null;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Throws if the given parse tree is neither a literal nor null, and passes the
 * value through otherwise.
 *
 * If the parse tree is a list, each of its items is checked.
 */
public final class ValidateRefreshAfterParameter extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "validaterefreshafterparameter");
  @Override
  public Value eval(final EvalPath p, final Value[] params, final AppianScriptContext c) {
    // Minimum and maximum are both 3, so any other argument count is rejected before casting.
    ParameterCountException.check(params, 3, 3);

    final Tree toCheck = Type.PARSE_TREE.castStorage(params[0], c);
    // A null tree skips every check, and the component type and label are then never cast.
    if (toCheck == null) { return params[0]; } // pass through the value unchanged

    final String componentType = Type.STRING.castStorage(params[1], c);
    final String labelName = Type.STRING.castStorage(params[2], c);

    // Only one level of a ListAtIndices is unpacked; each item is tested as a whole tree.
    if (toCheck instanceof ListAtIndices) {
      for (final Tree tree : toCheck.getBody()) {
        assertLiteralOrNull(tree, componentType, labelName);
      }
    } else {
      assertLiteralOrNull(toCheck, componentType, labelName);
    }
    return params[0];
  }

  private static void assertLiteralOrNull(final Tree tree, final String componentType, final String labelName) {
    // A tree passes if it is a literal or its id equals the null function's alternative id;
    // anything else throws.
    if (tree.isLiteral() || Null.FN_ALTERNATIVE_ID.equals(tree.getId())) { return; }

    throw new ExpressionRuntimeException(ErrorCode.COMPONENT_CANNOT_USE_DYNAMIC_LV_REFRESH_AFTER_VALUE,
        new Object[]{componentType, labelName, "{"});
  }
}
