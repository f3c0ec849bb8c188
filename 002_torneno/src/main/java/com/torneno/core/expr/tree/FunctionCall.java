/*
 * Resolves a named call in the expression tree to an Evaluable and runs it with its arguments.
 * Resolution searches rules, system functions, lambdas, internal functions and types. It then
 * follows variable bindings that hold ID references, looping until something matches. eval runs a
 * call whose arguments are already evaluated. evalWrapped passes the unevaluated child trees
 * through evalEvaluable, which hands rule evaluables the raw trees and sends others to
 * evalImmediate to evaluate arguments first. Names that cannot be resolved become
 * ExternalEvaluable, which calls the context's external function hook, or a ParseTreeException
 * when external calls are not allowed. Errors are wrapped with the node's span and the function or
 * parameter.
 */
package com.torneno.core.expr.tree;

import com.torneno.common.performance.Measurement;
import com.torneno.common.performance.Performance;
import com.torneno.core.Structure;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.EvaluableProvider;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableException;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.ProjectionEvaluable;
import com.torneno.core.expr.RuleEvaluable;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.ValueWithEvalPath;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.signal.Liftable;
import com.torneno.core.expr.signal.LiftedFunctionCall;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.signal.SignalBuilder;
import com.torneno.core.expr.signal.SignalFactory;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.process.expression.ExpressionEvaluator;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Represents a function call, for example of the form <code>A(1, 'apple')</code>.
 *
 * The evaluation model for parse trees requires that the {@link #eval} method return a value. Note that error handling is not implemented
 * via this return value, instead, ParseTreeExceptions are thrown to indicate error conditions.
 */
public class FunctionCall extends TreeEvaluable implements ExpressionRuntimeException.SpanProvider, IsFunctionCall {
  private static final Logger LOG = Logger.getLogger(FunctionCall.class);
  /**
   * Child of the parse performance tree under "function"; each measurement is keyed by function
   * name and ended in a finally block in eval and evalWrapped.
   */
  private static Performance performance = new Performance(Parse.performance, "function");
  /**
   * Search flags saying which sources resolve may try; they also feed the "not available as" error
   * text.
   */
  private final boolean rule;
  private final boolean internal;
  private final boolean external;
  private final boolean type;

  /**
   * Lexical eval path and context stay null; each Boolean is unboxed into a primitive field, so a
   * null argument throws NullPointerException.
   */
  public FunctionCall(TokenText source, Id id, Boolean rule, Boolean internal, Boolean external, Boolean type, Args args) {
    this(null, null, source, id, rule, internal, external, type, args);
  }

  private FunctionCall(
    EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Boolean rule, Boolean internal,
    Boolean external, Boolean type, Args args
  ) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    this.rule = rule;
    this.internal = internal;
    this.external = external;
    this.type = type;
  }

  @Override
  protected FunctionCall defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Copies this node with a new lexical path and context, keeping source, id, flags and argument
    // trees; the primitive flags are boxed to match the private constructor.
    return new FunctionCall(
      lexicalEvalPath, lexicalContext, source, id, Boolean.valueOf(rule), Boolean.valueOf(internal), Boolean.valueOf(external),
      Boolean.valueOf(type), args
    );
  }

  protected FunctionCall(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    // Flags come from the id's domain through the DefaultEvaluable search helpers.
    if (id != null) {
      Domain domain = id.getDomain();
      this.internal = DefaultEvaluable.searchInternal(domain);
      this.external = DefaultEvaluable.searchExternal(domain);
      this.rule = DefaultEvaluable.searchRule(domain);
      this.type = DefaultEvaluable.searchType(domain);
    } // no id: search everywhere
    else {
      this.internal = true;
      this.external = true;
      this.rule = true;
      this.type = true;
    }
  }

  protected FunctionCall(Id id, Args args) {
    // The source text is rebuilt from id.toString(), so id must not be null here.
    this(null, null, new TokenText(id.toString()), id, args);
  }

  public void appendArgument(Tree arg) {
    // ArrayUtils.add returns a new array one element longer, and updateBody installs it in place
    // of the old body.
    Tree[] body = getBody();
    updateBody((Tree[]) ArrayUtils.add(body, arg));
  }

  public Evaluable getResolvedEvaluable(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // Resolves without invoking, using the context as the evaluable provider.
    return getResolved(evalPath, context, context).getEvaluable();
  }

  public Evaluable getResolvedEvaluable(EvalPath evalPath, EvaluableProvider evaluableProvider, AppianScriptContext context)
    throws ScriptException {
    return getResolved(evalPath, evaluableProvider, context).getEvaluable();
  }

  private Resolved getResolved(EvalPath evalPath, EvaluableProvider evaluableProvider, AppianScriptContext context) throws ScriptException {
    // Types are looked up as the active type or the latest deactivated one; discover uses
    // Type::getType instead.
    return resolve(evalPath, id, evaluableProvider, context, Type::getActiveTypeOrLatestDeactivatedTypeByQualifiedName);
  }

  private Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] treeBody, boolean supportsReferences) {
    // Counts arguments started, so an error in the third argument (index 2) reports parameter 3;
    // an error while dereferencing reports the full argument count.
    int paramCount = 0;
    try {
      if (treeBody == null) {
        // A null body yields null rather than an empty array.
        return null;
      }

      final int length = treeBody.length;
      Value[] body = new Value[length];
      for (int i = 0; i < length; ++i) {
        paramCount++;
        // Start and stop surround each argument, and the stop sits in a finally block so the
        // metrics stay paired when an argument throws.
        ReevaluationMetrics.startParam(i, null);
        try {
          body[i] = treeBody[i].eval(evalPath.addPosition(i), context);
        } finally {
          ReevaluationMetrics.stopParam(i, null);
        }
      }

      // Dereference arguments if they are not expected to support References.
      if (!supportsReferences) {
        for (int i = 0; i < length; ++i) {
          body[i] = body[i].dereference();
        }
      }

      return body;
    } catch (ExpressionRuntimeException e) {
      // Runtime expression errors keep their type and gain this span and parameter; any other
      // exception is wrapped in a FunctionException.
      throw e.inSpan(this).inParameter(id, paramCount);
    } catch (Exception e) {
      throw new FunctionException(e).inParameter(id, paramCount).inSpan(this);
    }
  }

  /**
   * Hook for finding an alternate Id to be used in resolving the function name.
   * 
   * @param id the Id resolved from this.id
   * @return the Id to be used for resolving the function name.
   */
  protected Id projectId(EvalPath evalPath, AppianScriptContext context, Id id) throws ScriptException {
    // The base version only rejects null. Because eval and evalWrapped call it before resolve
    // calls it again, an override runs twice per evaluation.
    if (id == null) {
      throw new NullPointerException("Cannot invoke null Id Reference");
    }
    return id;
  }

  /**
   * Evaluates the function with already evaluated arguments. Internal functions are invoked directly; names that do not resolve
   * locally are evaluated as external function calls.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    Id id = projectId(evalPath, context, this.id);

    // A non-null projected value short-circuits the call before the name is checked or resolved.
    Value projectedId = Projection.supplementProjectedId(evalPath, context, id, body, keywords);
    if (projectedId != null) {
      return projectedId;
    }

    final String name = id.getKey();
    if (name == null || name.length() == 0) {
      throw new ParseTreeException("Invalid expression: missing function name").inSpan(getSpan()).inFunction(id);
    }

    // Ended in the outer finally block, so every return and throw closes the measurement.
    Measurement measurement = performance.begin(name);
    try {
      // The context serves as both evaluable provider and evaluation context.
      Resolved resolved = getResolved(evalPath, context, context);
      boolean external = resolved.getExternal();

      Evaluable evaluable = resolved.getEvaluable();
      if (evaluable != null) {
        // Keyword arguments are rejected up front with KEYWORD_UNSUPPORTED when the evaluable
        // cannot accept them.
        if (keywords != null && !evaluable.supportsKeywords()) {
          throw new AppianRuntimeException(ErrorCode.KEYWORD_UNSUPPORTED, name);
        }

        try {
          final Value value = evaluable.eval(evalPath, keywords, body, context);
          if (LOG.isDebugEnabled()) {
            log(name, body, "function", value);
          }
          // A null result becomes a NULL-typed value, so this branch always returns a Value.
          return value == null ? Type.NULL.valueOf(null) : value;
        } catch (ExpressionRuntimeException e) {
          throw e.inSpan(getSpan()).inFunction(id);
        } catch (Exception e) {
          throw new FunctionException(e.getMessage(), e).inSpan(getSpan()).inFunction(id);
        }
      }

      // Uses the resolved id, which has any projection removed and may be an id reached through a
      // variable.
      id = resolved.getId();

      // An external call needs the external flag, a context, and a context outside constant mode;
      // otherwise the call fails.
      if ((!external || context == null) || context.isConstantMode()) {
        boolean rule = resolved.getRule();
        boolean internal = resolved.getInternal();

        // Ensure the negative result is not cached, for cases where it gets
        // installed later
        RuleRepository.removeRule(name);
        // Lists the flags that were searched. For example, rule and external set with internal
        // unset gives "rule, external"; the type flag is not included here.
        StringBuilder sb = new StringBuilder();
        if (rule) {
          sb.append("rule");
          if (internal || external) {
            sb.append(", ");
          }
        }
        if (internal) {
          sb.append("internal");
          if (external) {
            sb.append(", ");
          }
        }
        if (external) {
          sb.append("external");
        }

        throw new ParseTreeException("Invalid function " + id + " (not available as " + sb + ")").inSpan(getSpan()).inFunction(id);
      }

      try {
        // TODO: unwind the child evaluation for external calls to
        // TODO: handle rules with options.
        Value value = context.evalExternalFunction(evalPath, id, keywords, body, context);
        if (LOG.isDebugEnabled()) {
          log(name, body, "function", value);
        }
        return value;
      } catch (ExpressionRuntimeException e) {
        throw e.inSpan(getSpan()).inFunction(id);
      } catch (Exception e) {
        throw new FunctionException(e).inSpan(getSpan()).inFunction(id);
      }
    } finally {
      measurement.end();
    }
  }

  private boolean isRuleEvaluable(Evaluable evaluable) {
    // A projection wrapper answers for the evaluable it wraps; otherwise only RuleEvaluable
    // counts.
    if (evaluable instanceof ProjectionEvaluable) {
      return ((ProjectionEvaluable) evaluable).isRuleEvaluable();
    }
    return evaluable instanceof RuleEvaluable;
  }

  private Value evalEvaluable(EvalPath evalPath, AppianScriptContext context, Tree[] treeBody, Evaluable evaluable, Id id) {
    // Checked before any argument is evaluated, so an unsupported keyword call has no side effects
    // from its arguments.
    if (keywords != null && !evaluable.supportsKeywords()) {
      throw new AppianRuntimeException(ErrorCode.KEYWORD_UNSUPPORTED, id.getKey());
    }

    try {
      Value value;
      // Rule evaluables first get the raw child trees; if they throw SwitchToProjection,
      // evaluation falls back to evalImmediate, which evaluates the trees again.
      if (isRuleEvaluable(evaluable)) {
        // rule-based evaluables can work with unevaluated child arguments
        try {
          // Pass unevaluated arguments together with the eval path.
          value = ((RuleEvaluable) evaluable).eval(evalPath, keywords, treeBody, context);
        } catch (DefaultEvaluable.SwitchToProjection e) {
          value = evalImmediate(evalPath, context, treeBody, evaluable, id);
        } finally {
        }
      } else {
        value = evalImmediate(evalPath, context, treeBody, evaluable, id);
      }

      if (LOG.isDebugEnabled()) {
        log(id.getKey(), treeBody, "function", value);
      }
      // Null results are normalized to a NULL-typed value, matching eval.
      return value == null ? Type.NULL.valueOf(null) : value;
    } catch (ExpressionRuntimeException e) {
      // Errors here use this node as the span, where eval uses getSpan().
      throw e.inSpan(this).inFunction(id);
    } catch (Exception e) {
      throw new FunctionException(e.getMessage(), e).inSpan(this).inFunction(id);
    }
  }

  private Value evalImmediate(EvalPath evalPath, AppianScriptContext context, Tree[] treeBody, Evaluable evaluable, Id id)
    throws ScriptException {
    // Metrics are opened per evaluable kind and name and closed in the finally block, even when a
    // projection returns early.
    ReevaluationMetrics.Kind metricsKind = evaluable.getMetricsKind();
    String metricsName = evaluable.getMetricsName();
    ReevaluationMetrics.start(metricsKind, metricsName);
    try {
      boolean isRuleEvaluable = isRuleEvaluable(evaluable);
      // Rule evaluables keep the tree array; others get evaluated values, dereferenced unless the
      // evaluable supports references.
      Object[] body = isRuleEvaluable ? treeBody : evalChildren(evalPath, context, treeBody, evaluable.supportsReferences());

      // Checked after argument evaluation, so a projection result still costs the argument
      // evaluation.
      Value projectedId = Projection.supplementProjectedId(evalPath, context, id, body, keywords);
      if (projectedId != null) {
        return projectedId;
      }
      if (isRuleEvaluable) {
        return ((RuleEvaluable) evaluable).eval(evalPath, keywords, body, context);
      } else {
        return evaluable.eval(evalPath, keywords, (Value[]) body, context);
      }
    } finally {
      ReevaluationMetrics.stop(metricsKind, metricsName);
    }
  }

  /**
   * This method resolves calls to user functions and invokes them the is method is designed to provide consistent barrier capabilities to each kind of
   * call
   */
  @Override
  public <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Resolution errors gain this span and function. The resolved eval path, from a lambda's
    // location or a bound value, is appended so the callee evaluates relative to where it lives.
    // When lifted evaluation is on, a Liftable evaluable is swapped for its lifted form. The
    // context must not be null, because it is queried directly.
    Id id = projectId(evalPath, context, this.id);

    final String name = id.getKey();
    if (name == null || name.length() == 0) {
      throw new ParseTreeException("Invalid expression: missing function name").inSpan(this).inFunction(id);
    }

    Measurement measurement = performance.begin(name);
    try {
      Resolved resolved;
      try {
        resolved = resolve(evalPath, id, context, context, Type::getActiveTypeOrLatestDeactivatedTypeByQualifiedName);
      } catch (ParseTreeException e) {
        throw e.inSpan(this).inFunction(id);
      }

      Evaluable evaluable = resolved.getEvaluable();

      if (resolved.getEvalPath() != null) {
        EvalPath resolvedEvalPath = evalPath.addEvalPath(resolved.getEvalPath());
        evalPath = resolvedEvalPath;
      }

      if (context.useLiftedEvaluationAndNotInsideSyntheticFunction() && (evaluable instanceof Liftable)) {
        evaluable = (Evaluable) ((Liftable) evaluable).lift();
      }

      return evalEvaluable(evalPath, context, body, evaluable, resolved.getId());
    } finally {
      measurement.end();
    }
  }

  public static void log(String name, Object[] body, String type, Value ev) {
    // Output looks like "function!sum(1, 2) => 3" when the arguments print as 1 and 2 and the
    // result as 3; a null body prints empty parentheses.
    StringBuilder sb = new StringBuilder(type + "!" + name + "(");
    if (body != null) {
      final int length = body.length;
      for (int i = 0; i < length; ++i) {
        if (i != 0) {
          sb.append(", ");
        }
        sb.append(body[i]);
      }
    }
    sb.append(") => " + ev);

    LOG.debug(sb.toString());
  }

  private Resolved resolve(EvalPath evalPath, Id id, EvaluableProvider evaluableProvider, AppianScriptContext context,
                           Function<String, Type<?>> typeRetriever) throws ScriptException {
    // Copies the instance flags so the loop below can replace them while following references
    // without changing this node.
    boolean internal = this.internal;
    boolean rule = this.rule;
    boolean type = this.type;
    boolean external = this.external;
    id = projectId(evalPath, context, id);
    return resolve(evalPath, id, evaluableProvider, context, typeRetriever, rule, internal, external, type);
  }

  private Resolved resolve(EvalPath evalPath, Id id, EvaluableProvider evaluableProvider, AppianScriptContext context,
                           Function<String, Type<?>> typeRetriever, boolean rule,
                           boolean internal, boolean external, boolean type) {
    // keep track of the location where the actual function lives
    EvalPath referencePath = null;

    // loop until we find a function or return notFound
    while (true) {
      // Checked on every pass, including for ids reached through a variable.
      final String name = id.getKey();
      if (name == null || name.length() == 0) {
        throw new ParseTreeException("Invalid expression: missing function name");
      }

      // Eval-domain ids skip the rule and system lookups and, after the lambda and internal
      // checks, stop with notFound.
      boolean nonEvalDomain = !id.getDomain().isEval();
      if (nonEvalDomain) {
        // rules can only be direct evaluables (or refer to a direct
        // evaluable), this assumes that it isn't possible to refer to
        // a rule indirectly (i.e. evaluate a var to a rule name).
        if (rule && (id.getDomain().isDomain(Domain.RULE) || id.isDefaultDomain())) {
          Rule ruleFunction = RuleRepository.getRuleByName(name);

          if (ruleFunction != null) {
            return new Resolved(referencePath, ruleFunction, id);
          }
        }

        // System-domain names try the function repository by Id first, then system rules by folded
        // name.
        if (id.getDomain().isDomain(Domain.SYS)) {
          Evaluable aFn = FunctionRepository.getFunction(id);
          if (aFn != null) {
            return new Resolved(referencePath, aFn, id);
          }

          Rule ruleFunction = RuleRepository.getSysRuleByFoldedName(name);
          if (ruleFunction != null) {
            return new Resolved(referencePath, ruleFunction, id);
          }
        }
      }

      // lambdas are looked up through the evaluable provider
      if (id.getDomain().equals(Domain.LAMBDA)) {
        // Lambdas come from the provider, and the lambda's location becomes the reference path
        // returned with it.
        LambdaEvaluable lambdaClosure = evaluableProvider.getLambda(id);
        if (lambdaClosure != null) {
          referencePath = lambdaClosure.getLocation();
          return new Resolved(referencePath, lambdaClosure, id);
        }
      }

      if (internal) {
        // Internal functions are looked up by plain name, regardless of domain.
        Evaluable fn = FunctionRepository.getFunction(name);
        if (fn != null) {
          return new Resolved(referencePath, fn, id);
        }
      }

      // An eval domain has no bindings to search, so nothing else can be found

      if (!nonEvalDomain) {
        return notFound(referencePath, id, context, rule, internal, external, type);
      }

      // Handle names in the type domain
      if (type && Domain.TYPE.equals(id.getDomain())) {
        // Exceptions from the type retriever propagate unchanged here, unlike the reference branch
        // below, which converts InvalidTypeException.
        final Type<?> toLookup = typeRetriever.apply(id.getOriginalKey());
        Evaluable typeEvaluable = new TypeEvaluable<>(toLookup);
        return new Resolved(referencePath, typeEvaluable, id);
      }

      // Lookup the variable in the context and continue processing its
      // contents.
      Value value;
      try {
        // A missing variable is treated as not found rather than as an error.
        value = evaluableProvider.getBinding(id);
      } catch (InvalidVariableException invalidVariableException) {
        // this variable does not exist, so we return notFound
        return notFound(referencePath, id, context, rule, internal, external, type);
      }

      // Absent, empty or deferred bindings cannot name a function.
      if (value == null || value.getValue() == null || Type.DEFERRED.equals(value.getType())) {
        return notFound(referencePath, id, context, rule, internal, external, type);
      }

      // Variants are unwrapped until the payload is not a Variant; a Variant holding a Variant
      // holding X ends at X.
      value = value.dereference();
      while (value.getValue() instanceof Variant) {
        value = (Variant) value.getValue();
      }

      // the unwrapped value may itself be empty or deferred
      if ((value == null) || (value.getValue() == null) || Type.DEFERRED.equals(value.getType())) {
        return notFound(referencePath, id, context, rule, internal, external, type);
      }

      // check for an inherited eval path
      referencePath = (value instanceof ValueWithEvalPath) ? ((ValueWithEvalPath) value).getEvalPath() : null;

      // The reference path was just replaced, so only the last binding hop's eval path survives,
      // and a value without one clears a path found earlier.
      if (Type.TYPE.equals(value.getType())) {
        final Type<?> toLookup = (Type<?>) value.getValue();
        Evaluable typeEvaluable = new TypeEvaluable<>(toLookup);
        return new Resolved(referencePath, typeEvaluable, id);
      }

      // if the variable isn't an ID Reference
      // we have a terminal result and have not found anything
      if (!Type.ID_REFERENCE.equals(value.getType())) {
        // Any bound value other than a type or an ID reference ends the search.
        return notFound(referencePath, id, context, rule, internal, external, type);
      }

      // we have an ID Reference
      id = (Id) value.getValue();
      // The reference's payload was cast to Id; a null payload ends resolution with an error.
      if (id == null) {
        throw new ParseTreeException("Invalid expression: missing function name");
      }

      // the search flags are taken from the domain of the referenced id only

      Domain domain = id.getDomain();
      // Flags are recomputed from the referenced id's domain, replacing those of the calling id.
      internal = DefaultEvaluable.searchInternal(domain);
      external = DefaultEvaluable.searchExternal(domain);
      rule = DefaultEvaluable.searchRule(domain);
      type = DefaultEvaluable.searchType(domain);
      // handle case where variable resolves to a type name
      if (type) {
        // With the type flag set, the referenced name is taken as a type and returned at once,
        // without looping.
        final String qualifiedTypeName = id.getOriginalKey();
        try {
          final Type<?> toLookup = typeRetriever.apply(qualifiedTypeName);
          Evaluable typeEvaluable = new TypeEvaluable<>(toLookup);
          return new Resolved(referencePath, typeEvaluable, id);
        } catch (InvalidTypeException e) {
          throw new ParseTreeException("Invalid function 'type!" + qualifiedTypeName + "' due to invalid type", e);
        }
      }

      // loop back to the beginning
    }
  }

  private Resolved notFound(EvalPath referencePath, Id id, AppianScriptContext context, boolean rule, boolean internal, boolean external,
                            boolean type) {
    // A null evaluable makes the Resolved constructor choose between ExternalEvaluable and a
    // ParseTreeException.
    return new Resolved(referencePath, null, id, context, rule, internal, external, type);
  }

  public static class ExternalEvaluable extends DefaultEvaluable {
    /**
     * eval0 calls the context passed to it; the stored context field is not read there.
     */
    private Id id;
    private AppianScriptContext context;

    public ExternalEvaluable(Id id, AppianScriptContext context) {
      super(id.getKey());
      this.id = id;
      this.context = context;
    }

    @Override
    public Value<?> eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
      return context.evalExternalFunction(evalPath, this.id, keywords, value, context);
    }

    @Override
    public Signal newSignal(SignalBuilder builder) throws ScriptException {
      // Signals for external calls come from the factory's external builder.
      return SignalFactory.newExternalEvaluable(builder);
    }
  }

  // The results of resolving a function name.
  private static class Resolved {
    /**
     * Set in the constructor to the projected evaluable, with ExternalEvaluable standing in when
     * nothing matched.
     */
    private final Evaluable evaluable;
    private final Id id;
    private final boolean rule;
    private final boolean internal;
    private final boolean external;
    private final boolean type;
    private final EvalPath evalPath;

    public Resolved(EvalPath evalPath, Evaluable evaluable, Id id) {
      // All flags are false and there is no context, so passing a null evaluable here throws.
      this(evalPath, evaluable, id, null, false, false, false, false);
    }

    public Resolved(EvalPath evalPath, Evaluable evaluable, Id id, AppianScriptContext context, boolean rule, boolean internal, boolean external,
                    boolean type) {
      this.rule = rule;
      this.internal = internal;
      this.external = external;
      this.type = type;
      this.evalPath = evalPath;
      if (evaluable == null) {
        // Failure text lists each searched flag in brackets; for example, rule and type set gives
        // "(not available as [rule, type])".
        if ((!external || context == null) || context.isConstantMode()) {
          // Ensure the negative result is not cached, for cases where it gets
          // installed later
          RuleRepository.removeRule(id.getKey());

          List<String> avail = new ArrayList<>();
          if (rule) {
            avail.add("rule");
          }
          if (internal) {
            avail.add("internal");
          }
          if (external) {
            avail.add("external");
          }
          if (type) {
            avail.add("type");
          }

          throw new ParseTreeException("Invalid function " + id + " (not available as " + Arrays.toString(avail.toArray(new String[avail.size()]))
            + ")");
        }
        // Defers the name to the context's external function hook at call time.
        evaluable = new ExternalEvaluable(id, context);
      }
      // Evaluable and id are both stripped of or wrapped for projection, so callers see the base
      // id.
      this.evaluable = ProjectionEvaluable.project(id, evaluable);
      this.id = id instanceof Projection ? ((Projection) id).removeProjection() : id;
    }

    public Evaluable getEvaluable() {
      return evaluable;
    }

    public Id getId() {
      return id;
    }

    public EvalPath getEvalPath() {
      return evalPath;
    }

    public boolean getRule() {
      return rule;
    }

    public boolean getInternal() {
      return internal;
    }

    public boolean getExternal() {
      return external;
    }

    public boolean getType() {
      return type;
    }

    @Override
    public String toString() {
      // Shows the id, plus the evaluable's class name when there is one.
      return id + (evaluable != null ? " (" + evaluable.getClass().getName() + ")" : "");
    }
  }

  @Override
  protected Structure[] analyzeChildren(StructureBindings bindings) throws ScriptException {
    return analyzeChildren(bindings, getBody());
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    // A literal result wins; otherwise resolve, and its ParseTreeException, decides the structure.
    // A missing evaluable gives unknown.
    Structure result = analyzeLiteral(bindings, body);
    if (result != null) {
      return result;
    }
    AppianScriptContext context = bindings.getAppianScriptContext();
    Evaluable evaluable = resolve(EvalPath.init(), id, context, context, Type::getActiveTypeOrLatestDeactivatedTypeByQualifiedName).getEvaluable();
    if (evaluable != null) {
      return evaluable.analyze(bindings, keywords, body);
    }
    return Structure.unknown();
  }

  /**
   * Places this FunctionCall in discovery mode.
   *
   * @param bindings
   *          The state associated with this parsing context
   */
  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // Children are discovered first, so nested calls are recorded even when this call has no id or
    // fails to resolve.
    Tree[] body = getBody();

    // Discover any children of this function call...
    for (Tree tree : body) {
      tree.discover(bindings);
    }

    // Before attempting to resolve/register this function, make sure it has an id
    if (id == null) {
      return;
    }

    Evaluable evaluable;
    // Resolve this evaluable
    try {
      AppianScriptContext context = bindings.getAppianScriptContext();
      // Any resolution failure silently ends discovery for this call.
      evaluable = resolve(EvalPath.init(), id, context, context, Type::getType).getEvaluable();
    } catch (Exception e) {
      return; // can't discover function dependencies if resolving fails
    }

    // If it resolves
    if (evaluable != null) {
      // Records the evaluable with the source line, then lets it discover its own arguments.
      bindings.evaluable(id, evaluable, TokenText.getLine(source));
      evaluable.discover(bindings, keywords, getBody());
    } else {
      try {
        // Otherwise resolve against the ExpressionEvaluator
        evaluable = ExpressionEvaluator.getInstance().resolve(id.getOriginalKey());
        bindings.evaluable(id, evaluable, TokenText.getLine(source));

        if (evaluable != null) {
          evaluable.discover(bindings, keywords, getBody());
        }
      } catch (Exception e) {
        throw new ExpressionRuntimeException(e);
      }
    }
  }

  @Override
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    // Wraps this call with its lifted children and the with and load binding ids.
    return new LiftedFunctionCall(this, body, withBindingId, loadBindingId);
  }

}
