/*
 * Describes a tree that can be bound to a lexical evaluation path and context: the getters return
 * the bound pair, and defer produces a tree tied to a given path, context and cast type.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

public interface Deferred
{
  public EvalPath getLexicalEvalPath();
  public AppianScriptContext getLexicalContext();
  public Tree defer(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final Type castToType);
}
