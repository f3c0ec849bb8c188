/*
 * Wraps a body tree as a nested attribute named slice whose children are evaluated with
 * Parse.SLICE_MODE bound to boolean 1. It mirrors NoSlice, which binds 0.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;

import com.torneno.core.expr.exceptions.ScriptException;

public class Slice extends NestedAttribute {
  
  public Slice(Tree  body) { super(null, null, new TokenText(null, "slice"), body); }

  /**
   * Same as ``noslice'' but evaluates the children with slice mode turned on.
   */
  @Override
  public Value[] evalChildren(EvalPath path, AppianScriptContext  context,
                                  Tree[]  children) throws ScriptException {
    // Uses the same delegation as NoSlice, so any change to how the setting is applied belongs in
    // the shared overload rather than here.
    return evalChildren(
        path, context, Parse.SLICE_MODE, Type.BOOLEAN.valueOf(1), children);
  }

}
