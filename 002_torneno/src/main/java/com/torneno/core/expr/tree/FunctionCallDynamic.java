package com.torneno.core.expr.tree;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

/**
 * A special function call whose function is the result of evaluating a tree.
 */
public final class FunctionCallDynamic extends FunctionCall implements ExpressionRuntimeException.SpanProvider {

  /**
   * Not final: projectId replaces this tree with whatever context.onProjectId returns, so the tree
   * held here can change after the first evaluation.
   */
  private Tree treeYieldingIdReference;

  /**
   * This variable specifies the name in our transformed with which contains the dynamic function we will invoke.
   */
  public static final Id TRANSFORMED_FN_BINDING_ID = new Id(Domain.CT, "g");

  public FunctionCallDynamic(final TokenText source, final Tree treeYieldingIdReference, final Args args) {
    this(null, null, source, treeYieldingIdReference, args);
  }

  private FunctionCallDynamic(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source,
      final Tree treeYieldingIdReference, final Args args) {
    // The id passed to the superclass is null because it is resolved from the tree on each
    // evaluation in projectId.
    super(lexicalEvalPath, lexicalContext, source, null, args);
    // The tree is required, because the id, string, token and lift methods all dereference it.
    if (treeYieldingIdReference == null) {
      throw new NullPointerException("Cannot construct FunctionCallDynamic with null Tree");
    }
    this.treeYieldingIdReference = treeYieldingIdReference;
  }

  @Override
  protected FunctionCallDynamic defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    return new FunctionCallDynamic(lexicalEvalPath, lexicalContext, source, treeYieldingIdReference, args);
  }

  @Override
  protected Id projectId(final EvalPath evalPath, final AppianScriptContext context, Id id)
      throws ScriptException {
    // Only a null id causes the tree to be evaluated; a non-null id from the caller is passed
    // through unchanged.
    if (id == null) {
      Value result = treeYieldingIdReference.eval(evalPath, context);

      if (result == null) {
        throw new ParseTreeException("Expected Id Reference, but received null");
      }

      // onProjectId receives the raw result, before the snapshot is taken, and its return value
      // replaces the stored tree.
      treeYieldingIdReference = context.onProjectId(result, treeYieldingIdReference);

      result = result.snapshot(evalPath, context);
      // Unwraps any depth of nested Variant, so a wrapped reference still reaches the type check
      // below.
      while (result.getValue() instanceof Variant) {
        result = (Variant) result.getValue();
      }

      // Any result other than an ID_REFERENCE fails here rather than at call time.
      if (!Type.ID_REFERENCE.equals(result.getType())) {
        throw new ParseTreeException("Expected Id Reference, but received " + result.getType());
      }

      id = (Id) result.getValue();
    }
    return super.projectId(evalPath, context, id);
  }

  public Tree getTreeYieldingIdReference() {
    return treeYieldingIdReference;
  }

  @Override
  public StringBuilder appendBaseString(final StringBuilder sb, final boolean includeComments) {
    treeYieldingIdReference.appendString(sb, includeComments);
    return sb;
  }

  @Override
  public void appendBaseTokens(final TokenList tl) {
    treeYieldingIdReference.appendTokens(tl);
  }

  @Override
  protected TokenList getPrependedBodyTokens(final TokenList tl, final Tree[] body) {
    tl.addAll(treeYieldingIdReference.getPrependedSourceTokens());
    return tl;
  }

  @Override
  public Id getId() {
    return treeYieldingIdReference.getId();
  }

  @Override
  protected LiftedTree lift(final LiftedTree[] ignore, final Id withBindingId, final Id loadBindingId) {
    // Lifting rewrites the call into a With and lifts that instead; the passed lifted children are
    // not used.
    final With transformedWith = transform(this);

    // If we've been given a function binding identifier, then we need to explicitly specify it in our transformed expression.
    if (this.withBindingId != null) {
      transformedWith.setLetBindingId(this.withBindingId, null);
    }
    return transformedWith.lift();
  }

  /**
   * Transforms a dynamic function call (recursively transforming a dynamic function call used as its base) into a with.
   * <p>
   * For example:
   *
   * <pre>
   *   a(0)[0 => fn a(b, c) b + 1]
   * </pre>
   *
   * becomes:
   *
   * <pre>
   * <code>
   * with(
   *   g : fn a(b, c) b + 1,
   *   g(0)
   * )
   * </code>
   * </pre>
   *
   * @param fnCall
   *          a function call where the id is a dynamically evaluated tree
   * @return a with which represents the function call
   */
  public static With transform(final FunctionCallDynamic fnCall) {
    Tree base = fnCall.getTreeYieldingIdReference();
    // Nested dynamic bases are transformed first, so in a(0)(1) the binding g holds a With built
    // from a(0).
    if (base instanceof FunctionCallDynamic) {
      base = transform((FunctionCallDynamic) base);
    }
    final Tree bindingFunctionCall;
    final Id recurrence = TRANSFORMED_FN_BINDING_ID;
    bindingFunctionCall = new FunctionCall(recurrence, fnCall.getArgs());
    // Base is bound under the transformed function binding id.

    base.setLetBindingId(recurrence, null);

    // Names {"g", null}: the first argument is the named binding and the second is the unnamed
    // body that performs the call.
    Args withArgs = Args.newInstance(null, new String[] {recurrence.getName(), null}, base, bindingFunctionCall);
    return new With(new TokenText("with"), With.FN_ID, withArgs);
  }
}
