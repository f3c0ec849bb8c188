/*
 * Turns a lifted function call into a signal by first resolving what the call refers to. A
 * resolved Function, or an id with no binding in the context, gets a new function-call signal. A
 * bound id lets the bound signal build the new one from this call's builder. A ParseTreeException
 * yields an unknown-function signal. For a function-call signal, impure functions, including
 * internal ones recognized by name, become a FunctionSignal with the context's generator as an
 * implicit argument; the rest build their own signal through DefaultEvaluable.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.EvaluableProvider;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.ImpureFunction;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

public class LiftedFunctionCall extends LiftedFunction {

  // Internal functions that are treated as pure despite their "appian_internal" suffix
  private static final Set<String> PURE_APPIAN_INTERNAL_FUNCTIONS = Sets.newHashSet(
      "countzeroonnull_appian_internal",
      "lambda_appian_internal",
      "isnullorempty_appian_internal",
      "containstypes_appian_internal",
      "islisttype_appian_internal",
      "evalpath_appian_internal",
      "breakpoint_appian_internal",
      "issystemtype_appian_internal",
      "iscomponenttype_appian_internal",
      "appendlist_appian_internal",
      "appendlists_appian_internal",
      "mergeinto_appian_internal",
      "typenamei18n_appian_internal",
      "tobinaryunits_appian_internal",
      "toexpression_appian_internal",
      "call_appian_internal",
      "updatefileuploadmetadata_appian_internal",
      "getsystemtyperule_appian_internal",
      "istypeinsystemmap_appian_internal",
      "validate_integer_appian_internal",
      "resource_appian_internal");

  public LiftedFunctionCall(Tree update, Tree[] args, Id withBindingId, Id loadBindingId) {
    super(update, args, withBindingId, loadBindingId);
  }

  @Override
  protected Signal newFunctionSignal(EvalPath evalPath, SignalBuilder builder)
      throws ScriptException {
    try {
      // Resolution uses a provider backed by the signal registry, so the only bindings it sees are
      // those whose ids lie in the SYS, RULE or TYPE domains.
      Evaluable e = getEvaluable(evalPath, builder);
      if (e instanceof Function) {
        return newFunctionCall(builder, e);
      }
      // The binding is looked up in the context by the call's own id, not the resolved
      // evaluable's.
      Signal binding = builder.getContext().findBinding(update.getId());
      if (binding == null) {
        return newFunctionCall(builder, e);
      }
      // The bound signal builds the new signal from this call's builder
      AbstractSignal abstractBinding = (AbstractSignal) binding.cast();
      return abstractBinding.newSignalBasedOnBoundSignal(builder);
    } catch (ParseTreeException pte) {
      // A ParseTreeException from any step in the try, whether resolution or signal creation,
      // becomes an UnknownFunctionSignal; other ScriptExceptions propagate.
      return UnknownFunctionSignal.create(builder);
    }
  }

  private Evaluable getEvaluable(EvalPath evalPath, SignalBuilder builder) throws ScriptException {
    AppianScriptContext context = builder.getContext();
    FunctionCall fnCall = (FunctionCall) builder.getUpdate();
    Evaluable e = fnCall.getResolvedEvaluable(
        evalPath,
        new SignalRegistryEvaluableProvider(builder.getSignalRegistry()),
        context);
    return e;
  }

  private static final Signal newFunctionCall(SignalBuilder builder,
      Evaluable e) throws ScriptException {
    if (e instanceof Unsupported) {
      Tree update = builder.getUpdate();
      throw new UnsupportedSignalOperation(update);
    }
    // Example: an evaluable named "foo_appian_internal" is not in the pure set and goes to the
    // FunctionSignal path, while "lambda_appian_internal" is pure and reaches the cast. Every pure
    // evaluable arriving here must be a DefaultEvaluable, or the cast throws ClassCastException.
    if (!(e instanceof ImpureFunction)
        && !isImpureAppianInternalFunction(e)) {
      DefaultEvaluable d = (DefaultEvaluable) e;
      return d.newSignal(builder);
    }

    AppianScriptContext context = builder.getContext();
    // The implicit argument set holds just the context's generator.
    return new FunctionSignal(builder.implicitArgs(
      Collections.singleton(context.getGenerator())));
  }

  // Internal functions are recognized by name: any "appian_internal" function not listed as pure is impure
  private static boolean isImpureAppianInternalFunction(Evaluable evaluable) {
    String name = evaluable.getName();
    // A null name counts as pure. Otherwise a name is impure only if it ends with the suffix and
    // is not an exact, case-sensitive match in the pure set.
    return name != null
      && !PURE_APPIAN_INTERNAL_FUNCTIONS.contains(name)
      && name.endsWith("appian_internal");
  }

  private static final class SignalRegistryEvaluableProvider implements EvaluableProvider {

    private static final Set<Domain> DOMAINS = ImmutableSet.of(Domain.SYS, Domain.RULE, Domain.TYPE);
    private final SignalRegistry registry;

    private SignalRegistryEvaluableProvider(SignalRegistry registry) {
      this.registry = registry;
    }

    @Override
    public LambdaEvaluable getLambda(Id id) {
      // Lambdas cannot be resolved through this provider; every call throws.
      throw new UnsupportedOperationException("Lambdas are only available at runtime: " + id);
    }

    @Override
    public Value getBinding(Id id) {
      Signal boundSignal = registry.findBinding(id);
      // A missing binding, or one whose signal has no id, resolves to null.
      if (boundSignal == null || boundSignal.id() == null) {
        return null;
      }
      Id boundSignalId = boundSignal.id();
      Domain domain = boundSignalId.getDomain();
      // Example: a bound id in the RULE domain is returned as an ID_REFERENCE value of that id,
      // while one in the LAMBDA domain gives null.
      if (DOMAINS.contains(domain)) {
        return Type.ID_REFERENCE.valueOf(boundSignalId);
      }
      return null;
    }
  }
}
