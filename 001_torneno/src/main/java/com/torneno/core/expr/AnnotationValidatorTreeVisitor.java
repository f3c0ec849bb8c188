/*
 * Checks the annotations on function calls and variables during a tree walk. When a node's id has
 * a domain, its annotations must be among the domain's valid invocation or variable annotations.
 * Otherwise the node must carry no annotations at all. The visitor produces no result and ignores
 * child results.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

public final class AnnotationValidatorTreeVisitor implements TreeVisitor {

  @Override
  public void visit(FunctionCall functionCall) {
    Id id = functionCall.getId();
    if (id != null) {
      Domain domain = id.getDomain();
      if (domain != null) {
        // Returning here skips the exceptionIfPresent check below, which applies only when there
        // is no id or no domain.
        functionCall.getAnnotations().validateAgainst(domain.getValidInvocationAnnotationList());
        return;
      }
    }
    // case when there is no domain or no id
    functionCall.getAnnotations().exceptionIfPresent();
  }

  @Override
  public void visitChildResult(Object childResult) {
  }

  @Override
  public Object getResult() {
    return null;
  }

  @Override
  public TreeVisitor createChildVisitor(TreeContext childTreeContext) {
    // No child visitor is supplied, so this visitor keeps no state for child subtrees.
    return null;
  }

  @Override
  public void visit(Variable variable) {
    Id id = variable.getId();
    if (id != null) {
      Domain domain = id.getDomain();
      if (domain != null) {
        variable.getAnnotations().validateAgainst(domain.getValidVariableAnnotationList());
        return;
      }
    }
    // case when there is no domain or no id
    variable.getAnnotations().exceptionIfPresent();
  }
}
