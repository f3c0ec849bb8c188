package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public abstract class NestedAttribute extends Tree {

  public NestedAttribute(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree... tree) {
    super(lexicalEvalPath, lexicalContext, source, tree);
  }

  /**
   * Evaluates the children Trees of this Tree with a nested attribute set on the context.
   * The nested attribute is only applied to the AppianScriptContext to evaluate children Trees;
   * attributes on this Tree are not changed in any way.
   * <br/>
   * After the children are evaluated, reset the previous value, if any, in the context.
   * 
   * @param evalPath evaluation path information; not affected by changes to the Context
   * @param context environment state for executing the expression; affected by nested attributes; 
   *                ultimately, this is what the children are evaluated against
   * @param attribute nested attribute to apply to the context
   * @param nestedValue value of the additional attribute; it is applied immediately to the context, so
   *                    do not pass in a reference that will be changed later
   * @param body children of this Tree
   * @return the evaluated values of the children of this Tree, in the same order
   * @throws ScriptException if an exception is encountered during evaluation
   */
  protected Value[] evalChildren(EvalPath evalPath, 
                                 AppianScriptContext context,
                                 Id attribute,
                                 Value nestedValue,
                                 Tree[] body) throws ScriptException {
    // The outer value is captured first so that nested scopes restore it instead of clearing the
    // attribute.
    Value previous = context.getAttribute(attribute);
    context.setAttribute(attribute, nestedValue);
    try {
      return super.evalChildren(evalPath, context, body);
    }
    finally {
      // This runs in finally so the attribute is restored even when a child throws, and the nested
      // value never leaks into sibling or parent evaluation.
      context.setAttribute(attribute, previous);
    }
  }

  /**
   * Variant of the above that accepts any Object as the nested value; it is set under the attribute's key.
   */
  protected Value[] evalChildren(EvalPath evalPath, 
                                 AppianScriptContext context,
                                 Id attribute,
                                 Object nestedValue,
                                 Tree[] body) throws ScriptException {
    // The previous value is read by Id, but it is written back under the same key used for the
    // nested value.
    Object previous = context.getAttribute(attribute);
    context.setAttribute(attribute.getKey(), nestedValue);
    try {
      return super.evalChildren(evalPath, context, body);
    }
    finally {
      context.setAttribute(attribute.getKey(), previous);
    }
  }

  /**
   * Returns the result of the first body.
   * The NestedAttribute Trees execute their first child implicitly;
   * sub-classes should evaluate other children explicitly.  
   */
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Only the first child's result is returned; other children must be handled by subclasses.
    return body[0];
  }

  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    Tree[] body = getBody();
    boolean init = true;
    for (Tree element: body) {
      // Infix rendering puts the operator source after the first child only, so children a and b
      // render as a, operator, b.
      sb.append(element);
      if (init) {
        sb.append(getSource().toString(includeComments));
        init = false;
      }
    }
    return sb;
  }

  /**
   * The token order must match appendBodyString: first child, operator, then the remaining
   * children.
   */
  public void appendBodyTokens(TokenList tl, Tree[] body) {
    boolean init = true;
    for (Tree element: body) {
      element.appendTokens(tl);
      if (init) {
        tl.add(getSource());
        init = false;
      }
    }
  }

}
