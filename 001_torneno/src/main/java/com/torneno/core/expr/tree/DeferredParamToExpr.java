/*
 * Turns a single argument that holds a parse tree back into its expression text as a string value.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class DeferredParamToExpr extends Function {
  public static final String FN_NAME = "deferredParamToExpr";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws InvalidTypeException {
    // Exactly one argument is accepted.
    check(value, 1, 1);
    if (Value.isNull(value[0])) {
      // A null argument gives a typed null string rather than an error.
      return Type.STRING.nullValue(); 
    }
    Object val = value[0].getValue();
    // Any non-tree value is rejected with its type named in the message.
    if (!(val instanceof Tree)) {
      throw new InvalidTypeException("Invalid Type: Expected Tree but received: " + value[0].getType());
    }
    if (val instanceof ListAtIndices) {
      // List-at-indices trees have their text wrapped in braces. Every other tree returns its text
      // unchanged.
      return Type.STRING.valueOf("{" + val.toString() + "}");
    }
    return Type.STRING.valueOf(val.toString());
  }
}
