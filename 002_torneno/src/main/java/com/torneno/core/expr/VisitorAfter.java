/*
 * Tree visitor whose after() takes a path, context, tree and value, returning a Value.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

public interface VisitorAfter
        extends Visitor {

  Value after(EvalPath evalPath,
              AppianScriptContext context,
              Tree tree,
              Value<?> rValue);
}
