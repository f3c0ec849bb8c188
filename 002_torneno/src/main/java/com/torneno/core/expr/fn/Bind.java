/*
 * Special function that pairs a reference to read with an expression to run on save, and returns
 * the pair as one context reference. eval0 works on unevaluated trees: it requires exactly two
 * arguments, evaluates only the first, which must give a ContextReference, and wraps the second in
 * a SaveTree. The value-based eval is not supported, so evaluation has to go through the tree
 * path. defer0 returns a copy that carries the lexical eval path and context.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.data.BindContextReference;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public final class Bind extends SpecialFunction {

  public static final String FN_NAME = "bind_appian_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public Bind() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Bind(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  /**
   * The lexical path and context stay null unless defer0 supplies them.
   */
  private Bind(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private Bind(Bind copy, Type castType) {
    super(copy, castType);
  }

  private Bind(Bind copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Bind withChildren(Tree[] body) {
    return new Bind(this, body);
  }

  @Override
  public Bind withCastType(Type castType) {
    // Returns this same instance when the cast type is unchanged instead of making a copy.
    if (sameCastType(castType)) {
      return this;
    } else {
      return new Bind(this, castType);
    }
  }

  @Override
  protected Value eval0(
      final EvalPath evalPath,
      final AppianScriptContext context,
      final Tree[] body) throws ScriptException {

    try {
      ParameterCountException.check(body, 2, 2);
    } catch (ParameterCountException e) {
      // The count error is tagged with this node's span and the function id before it is rethrown.
      throw e.inSpan(this).inFunction(FN_ID);
    }

    // Only the first argument is evaluated here; a result that is not a ContextReference is
    // reported with the function id and the value it produced.
    Object getterObj = body[0].eval(evalPath, context).getValue();
    if (!(getterObj instanceof ContextReference)) {
      throw new ExpressionRuntimeException(ErrorCode.PARAMETER_NOT_CONTEXT_REFERENCE,
          new Object[] {FN_ID.toString(), getterObj});
    }
    // The second argument is kept unevaluated together with the current path and context, so the
    // save expression does not run during this call.
    SaveTree setter = new SaveTree(evalPath, context, body[1], Type.SAVE);

    ContextReference getter = (ContextReference) getterObj;
    // The getter and the deferred setter are combined into one reference, which is returned typed
    // as a context reference.
    BindContextReference lensRef = new BindContextReference(getter, context, null, true, setter);

    return Type.CONTEXT_REFERENCE.valueOf(lensRef);
  }

  @Override
  protected Value eval(
      final EvalPath evalPath,
      final AppianScriptContext context,
      final Value[] body) {
    // Bind needs raw trees so its second argument stays unevaluated; this value-based path always
    // throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  @Override
  protected Tree defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    return new Bind(lexicalEvalPath, lexicalContext, source, id, args);
  }

}
