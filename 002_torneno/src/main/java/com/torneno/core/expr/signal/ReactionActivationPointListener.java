/*
 * Callback for registering reaction container trees by ancestor EvalPath, looking them up again by
 * that path, and being told where activation points are found.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;

public interface ReactionActivationPointListener {

  void registerReactionContainer(EvalPath ancestorEvalPath, Tree reactionContainer);
  
  void onActivationPointFound(EvalPath evalPath, Tree treeInvokedFrom);
  
  Tree findReactionContainer(EvalPath ancestorEvalPath);
  
  
}
