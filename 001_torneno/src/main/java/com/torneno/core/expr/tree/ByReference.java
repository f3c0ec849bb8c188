/*
 * Turns its single argument into a reference rather than a plain value. referenceOf is public and
 * static, so it works without an instance: it requires exactly one argument tree, wraps a
 * ReferableProvider in a ContextReference bound to the current context and eval path, returns the
 * evaluation of a Reference tree, and raises a ParseTreeException for any other tree type. The
 * function reports support for references and limits itself to the
 * UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS environment set. It cannot be deferred or evaluated
 * from pre-evaluated values.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.ReferableProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Special function that takes a single argument, converting it into a reference.
 */
public class ByReference extends PublicSpecialFunction {

  public static final String FN_NAME = "byreference";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new ByReference();
      }
      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new ByReference(source, id, args);
      }
    };
  }

  public ByReference() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public ByReference(TokenText source, Id id, Args args) {
    super(null, null, source, id, args);
  }

  protected ByReference(ByReference copy, Type castType) {
    super(copy, castType);
  }
  private ByReference(ByReference copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public ByReference withChildren(Tree[] body) {
    return new ByReference(this, body);
  }

  @Override
  public ByReference withCastType(Type castType) {
    if (sameCastType(castType)) return this;
    return new ByReference(this, castType);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    return referenceOf(context, body, evalPath);
  }

  public static Value referenceOf(AppianScriptContext context, Tree[] body, EvalPath evalPath)
      throws ScriptException {
    // The argument count picks the message. With no arguments the text ends "found 0 parameters."
    // and starts "Too few". With three arguments it ends "found 3 parameters." and starts "Too
    // many".
    if (body.length != 1) {
      if (1 < body.length) {
        throw new ParseTreeException("Too many parameters for byreference function; expected 1 parameters, but found " + body.length + " parameters.");
      }
      throw new ParseTreeException("Too few parameters for byreference function; expected 1 parameters, but found " + body.length + " parameters.");
    }

    final Tree treeToReference = body[0];
    // The provider test runs first, so a tree that is both a ReferableProvider and a Reference
    // becomes a ContextReference and is not evaluated.
    if (treeToReference instanceof ReferableProvider) {
      // The reference holds the tree together with this call's context and eval path, and the
      // result is returned as a CONTEXT_REFERENCE value.
      ContextReference reference = new ContextReference((ReferableProvider) treeToReference, context, evalPath);
      return Type.CONTEXT_REFERENCE.valueOf(reference);
    }
    if (treeToReference instanceof Reference) {
      Reference reference = (Reference) treeToReference;
      // A Reference tree is not wrapped, and its own evaluation result is returned as it is.
      return reference.eval(evalPath, context);
    }

    // The exception message names the class of the rejected tree.
    throw new ParseTreeException("Invalid context reference: " + treeToReference.getClass());
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Always throws, because a value that has already been evaluated no longer has the tree that
    // referenceOf needs.
    throw new ParseTreeException(
        "Cannot evaluate the 'byReference' function with pre-evaluated parameters");
  }


  @Override
  public boolean supportsReferences() {
    return true;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }
}
