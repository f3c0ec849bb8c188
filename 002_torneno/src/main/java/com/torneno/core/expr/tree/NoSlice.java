/*
 * Wraps a body tree as a nested attribute named noslice whose children are evaluated with the
 * Parse.SLICE_MODE setting bound to boolean 0. Slice is the same wrapper with the value 1.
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

public class NoSlice extends NestedAttribute {
  
  public NoSlice(Tree  body) { super(null, null, new TokenText(null, "noslice"), body); }

  /**
   * Same as Slice (``slice'') but evaluates the children with slice mode turned off.
   */
  @Override
  public Value[] evalChildren(EvalPath path, AppianScriptContext  context,
                                  Tree[]  children) throws ScriptException {
    // Delegates to the inherited five-argument overload, which takes the setting key and its
    // value. Only the boolean passed here distinguishes this class from Slice.
    return evalChildren(
        path, context, Parse.SLICE_MODE, Type.BOOLEAN.valueOf(0), children);
  }

}
