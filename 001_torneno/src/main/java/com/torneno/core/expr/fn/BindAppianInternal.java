package com.torneno.core.expr.fn;

import com.torneno.core.data.BindContextReference;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Creates an expression reactive pointer that can be bound to a context and save tree.
 */
public final class BindAppianInternal extends PublicSpecialFunction {
  public static final String FN_NAME = "bind_appian_internal";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new BindAppianInternal();
      }

      @Override
      public SpecialFunction newInstance(final TokenText source, final Id id, final Args args) {
        return new BindAppianInternal(source, id, args);
      }
    };
  }

  public BindAppianInternal() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public BindAppianInternal(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  /**
   * Only defer0 passes a lexical path and context; the public constructors pass nulls.
   */
  private BindAppianInternal(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Create copy with casting applied.
   *
   * @param copy     instance to copy
   * @param castType target type to cast instance
   */
  protected BindAppianInternal(BindAppianInternal copy, Type castType) {
    super(copy, castType);
  }

  private BindAppianInternal(BindAppianInternal copy, Tree[] tree) {
    super(copy, tree);
  }

  @Override
  public BindAppianInternal withChildren(Tree[] tree) {
    return new BindAppianInternal(this, tree);
  }

  @Override
  public BindAppianInternal withCastType(Type type) {
    if (sameCastType(type)) {
      return this;
    } else {
      return new BindAppianInternal(this, type);
    }
  }

  @Override
  protected Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] tree) throws ScriptException {
    try {
      // Exactly two arguments are required. A count error is tagged with this call's span and
      // function id.
      ParameterCountException.check(tree, 2, 2);
    } catch (ParameterCountException e) {
      throw e.inSpan(this).inFunction(FN_ID);
    }

    // Only the getter argument is evaluated here. It must yield a ContextReference, otherwise the
    // error names the function and the value received.
    final Object getterObj = tree[0].eval(evalPath, context).getValue();
    if (!(getterObj instanceof ContextReference)) {
      throw new ExpressionRuntimeException(ErrorCode.PARAMETER_NOT_CONTEXT_REFERENCE, new Object[] { FN_ID.toString(), getterObj });
    }
    // The setter argument is not evaluated now. It is kept as a SAVE-typed tree together with the
    // current path and context.
    final SaveTree setter = new SaveTree(evalPath, context, tree[1], Type.SAVE);
    final ContextReference getter = (ContextReference) getterObj;
    final BindContextReference lensRef = new BindContextReference(getter, context, null, true, setter);
    // The result is one context reference that reads through the getter and holds the setter tree.
    return Type.CONTEXT_REFERENCE.valueOf(lensRef);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] value) {
    // This should never get called since we override eval0
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  /**
   * Creates a copy of this function bound to the given lexical eval path and context.
   *
   * @param lexicalEvalPath lexical EvalPath to bind
   * @param lexicalContext  lexical AppianScriptContext to bind
   * @return a new Tree bound to the lexical eval path and context
   */
  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new BindAppianInternal(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

}
