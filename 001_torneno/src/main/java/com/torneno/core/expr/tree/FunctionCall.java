/*
 * Represents one function call in an expression tree and evaluates it. Calls to a small set of
 * functions whose arguments are all literals are computed once and cached in literalValue. Other
 * calls get an Evaluable, either directly from getProjectedIdOrLambda or from resolve. resolve
 * turns the id into an Evaluable by searching rules, built-in sys functions, internal functions,
 * static types and context variables, and it follows id references until one matches.
 * evalEvaluable then passes rule evaluables the unevaluated argument trees, or evaluates the
 * arguments first (serially or in parallel) through evalChildren. Ids that nothing resolves become
 * an ExternalEvaluable or a ParseTreeException, and analyze and discover reuse the same resolution
 * for static analysis.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.CalledParameters;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.FunctionCallProductMetricService;
import com.torneno.core.expr.FunctionCallScheduled;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdWithLambda;
import com.torneno.core.expr.InvalidVariableException;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.LambdaId;
import com.torneno.core.expr.MetricsTrackingState;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.ProjectionEvaluable;
import com.torneno.core.expr.RuleEvaluable;
import com.torneno.core.expr.RuleEvaluableRequiresTree;
import com.torneno.core.expr.Schedule;
import com.torneno.core.expr.ScheduledResult;
import com.torneno.core.expr.ScheduledResults;
import com.torneno.core.expr.SplitPointConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.LiteralFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.convert.Cast;
import com.torneno.core.expr.fn.info.Identity;
import com.torneno.core.expr.fn.info.Map;
import com.torneno.core.expr.fn.info.Null;
import com.torneno.core.expr.fn.logical.False;
import com.torneno.core.expr.fn.logical.True;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.ValueWithEvalPath;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.performance.Measurement;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionCall extends TreeEvaluable implements ExpressionRuntimeException.SpanProvider, AnnotationProvider {
  private final static Logger LOG = LoggerFactory.getLogger(FunctionCall.class);
  /**
   * Maps each id that may be treated as a literal call to the LiteralFunction that evaluates it;
   * getLiteralFunction reads this map once per constructed node to set literalFunction.
   */
  private static final java.util.Map<Id, LiteralFunction> POTENTIAL_LITERALS = new HashMap<>();
  static {
    POTENTIAL_LITERALS.put(Cast.FN_ID, new Cast());
    POTENTIAL_LITERALS.put(False.FN_ID, new False());
    POTENTIAL_LITERALS.put(Identity.FN_ID, new Identity());
    POTENTIAL_LITERALS.put(Map.FN_ID, new Map());
    POTENTIAL_LITERALS.put(Null.FN_ID, new Null());
    POTENTIAL_LITERALS.put(True.FN_ID, new True());

    // Alternative ids share the same literal function instances.
    POTENTIAL_LITERALS.put(Cast.FN_ALTERNATIVE_ID, POTENTIAL_LITERALS.get(Cast.FN_ID));
    POTENTIAL_LITERALS.put(False.FN_ALTERNATIVE_ID, POTENTIAL_LITERALS.get(False.FN_ID));
    POTENTIAL_LITERALS.put(Identity.FN_ALTERNATIVE_ID, POTENTIAL_LITERALS.get(Identity.FN_ID));
    // The map_v1 names are registered in both the fn domain and the default domain, so either
    // spelling finds the same Map instance.
    POTENTIAL_LITERALS.put(new Id(Domain.FN, "map_v1"), POTENTIAL_LITERALS.get(Map.FN_ID));
    POTENTIAL_LITERALS.put(new Id(Domain.DEFAULT, "map_v1"),
        POTENTIAL_LITERALS.get(Map.FN_ID));
    POTENTIAL_LITERALS.put(Null.FN_ALTERNATIVE_ID, POTENTIAL_LITERALS.get(Null.FN_ID));
    POTENTIAL_LITERALS.put(True.FN_ALTERNATIVE_ID, POTENTIAL_LITERALS.get(True.FN_ID));
  }
  /**
   * Resolution flags saying which kinds of targets resolve may search for this call site: rules,
   * internal functions, external functions and static types. The no-id constructor sets all four
   * to true.
   */
  private final boolean rule;
  private final boolean internal;
  private final boolean external;
  private final boolean type;

  /*
   * If {@link #isLiteral()} is <code>true</code>, then this contains the literal function to use.
   * Else, contains <code>null</code>.
   */
  private final LiteralFunction literalFunction;

  /**
   * Optional value for constructing exceptions when the {@link #id} is amidst an internal rewriting process
   * that's rewritten the function to some other evolution.
   * Not to be used outside of exception formatting.
   */
  private final Id displayId;

  /**
   * If literalValue is not-null, then this FunctionCall may be reduced to this literal Value.
   */
  private volatile Value literalValue;

  /**
   * Annotations decorating the function call.
   */
  private final AnnotationList annotations;

  public FunctionCall(TokenText source, Id id, Boolean rule, Boolean internal, Boolean external,
      Boolean type, Args args, Id displayId, AnnotationList annotations) {
    this(null, null, source, id, rule, internal, external, type, args, displayId, annotations);
  }

  private FunctionCall(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
      Boolean rule, Boolean internal, Boolean external, Boolean type, Args args,
      Id displayId, AnnotationList annotations) {
    // Runs before getLiteralFunction below, because that method reads the id and args that the
    // superclass constructor stores.
    super(lexicalEvalPath, lexicalContext, source, id, args);

    this.rule = rule;
    this.internal = internal;
    this.external = external;
    this.type = type;
    this.literalFunction = getLiteralFunction();
    this.displayId = displayId;
    // A null annotation list becomes an empty list, so getAnnotations and appendBodyString can use
    // it without a null check.
    this.annotations = annotations != null ? annotations : AnnotationList.valueOf();
  }

  /**
   * Constructor for copying from other FunctionCall.
   * @param copy - other FunctionCall to copy.
   * @param castType - {@link Type} to downcast any Values to
   */
  protected FunctionCall(FunctionCall copy, Type castType) {
    super(copy, castType);
    this.rule = copy.rule;
    this.internal = copy.internal;
    this.external = copy.external;
    this.type = copy.type;
    this.literalFunction = copy.literalFunction;
    this.displayId = copy.displayId;
    this.annotations = copy.annotations;
  }

  /**
   * Overridden to return a FunctionCall, which avoids down-casting at call sites.
   * @param castType - the castType the result will be verified to.
   * @return - the current FunctionCall if it has the same castType, a new one otherwise
   */
  @Override
  public FunctionCall withCastType(Type castType) {
    // Reuses this node when the cast type is unchanged, which avoids allocating a copy for every
    // withCastType call.
    if (sameCastType(castType)) {
      return this;
    }
    return new FunctionCall(this, castType);
  }

  /**
   * Overridden to return a FunctionCall, which avoids down-casting at call sites.
   * @param body - the new argument trees
   * @return - a new FunctionCall that is a copy of the current one with the given body
   */
  @Override
  public FunctionCall withChildren(Tree[] body) {
    return new FunctionCall(this, body);
  }

  @Override
  protected FunctionCall defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds the node through the full constructor with the lexical path and context attached,
    // so literalFunction is recomputed from the same id and args.
    return new FunctionCall(lexicalEvalPath, lexicalContext, source, id, rule, internal, external,
        type, args, displayId, annotations);
  }

  /**
   * Builds a call with no id, and all four resolution flags are set to true. Because
   * HashMap.get(null) finds no entry here, getLiteralFunction returns null and such a node is
   * never literal.
   */
  protected FunctionCall(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
      TokenText source, Args args) {
    super(lexicalEvalPath, lexicalContext, source, null, args);

    this.internal = this.external = this.rule = this.type = true;
    this.literalFunction = getLiteralFunction();
    this.displayId = null;
    this.annotations = AnnotationList.valueOf();
  }

  protected FunctionCall(FunctionCall copyFunctionCall, Tree[] body) {
    super(copyFunctionCall, body);

    this.internal = copyFunctionCall.internal;
    this.external = copyFunctionCall.external;
    this.rule = copyFunctionCall.rule;
    this.type = copyFunctionCall.type;
    // literalFunction is recomputed rather than copied, because the new body can contain
    // non-literal trees. For example, appending a variable reference to a literal true() call
    // makes the copy non-literal.
    this.literalFunction = getLiteralFunction();
    this.displayId = copyFunctionCall.displayId;
    this.annotations = copyFunctionCall.annotations;
  }

  /**
   * @param bodyTree - existing Tree body
   * @param appendTree - Tree to append into new body
   * @return - new Tree body
   */
  private static Tree[] appendBody(Tree[] bodyTree, Tree appendTree) {
    // The new array is one slot longer than the old body, so the appended tree fits after the
    // existing arguments.
    Tree[] copyBody = new Tree[bodyTree.length + 1];
    PortableArrayUtils.appendElementInto(bodyTree, appendTree, copyBody);
    return copyBody;
  }

  /**
   * Creates a new FunctionCall with an additional argument.
   * @return - a new FunctionCall with a Tree appended to the end of the previous FunctionCall
   */
  public FunctionCall appendArgument(Tree arg) {
    // Returns a new node and leaves this one unchanged; the copy constructor then decides whether
    // the longer body is still literal.
    return new FunctionCall(this, appendBody(getBody(), arg));
  }

  private Resolved getResolved(EvalPath evalPath, Id id, AppianScriptContext context) {
    // Uses a type lookup that also accepts the latest deactivated type. discover instead calls
    // resolve with Type::getType.
    return resolve(evalPath, id, context, Type::getActiveTypeOrLatestDeactivatedTypeByQualifiedName);
  }

  @Override
  public AnnotationList getAnnotations() {
    return annotations;
  }

  /**
   * Evaluates the argument trees, in parallel when the schedule config allows it,
   * otherwise serially.
   */
  private Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] treeBody,
      boolean supportsReferences) {
    // A null body yields a null array rather than an empty one, so callers must allow for null.
    if (treeBody == null) {
      return null;
    }
    int length = treeBody.length;
    // Counts arguments as they start evaluating, so it is 1-based when used. If the third argument
    // throws, treeBodyIndex is 3 when the error is tagged with inParameter.
    int treeBodyIndex = 0;
    EvalPath[] childEvalPaths = new EvalPath[length];
    for (int i = 0; i < length; i++) {
      // Literal arguments share the parent eval path, and only non-literal arguments get their own
      // position segment. For a call f(1, x), the child paths are evalPath and
      // evalPath.addPosition(1).
      childEvalPaths[i] = treeBody[i].isLiteral() ? evalPath : evalPath.addPosition(i);
    }
    // Schedule decides from the trees and their paths whether the arguments run serially or are
    // split across parallel work.
    SplitPointConfig scheduleConfig = Schedule.isParallelScheduled(evalPath, context, treeBody, childEvalPaths, this);
    Value[] body = new Value[length];
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    try {
      if (scheduleConfig.isSerial()) {
        for (int id = 0; id < length; id++) {
          Tree t = treeBody[id];
          treeBodyIndex++;
          if (t.isLiteral()) {
            // Literal arguments are evaluated without parameter metrics and are not dereferenced
            // on this serial path.
            body[id] = t.eval(evalPath, context);
          } else {
            reevaluationMetrics.startParam(id, null);
            try {
              body[id] = t.eval(childEvalPaths[id], context);
            } finally {
              // stopParam runs in finally, so the parameter timer is closed even when the argument
              // throws.
              reevaluationMetrics.stopParam(id, null);
            }
            if (!supportsReferences) {
              // Evaluables that do not support references receive plain values, so reference
              // wrappers are removed here.
              body[id] = body[id].dereference();
            }
          }
        }
        return body;
      }

      // Metrics are tracked only for non-literal arguments.
      MetricsTrackingState[] metricsTrackingStates = new MetricsTrackingState[length];
      for (int i = 0; i < length; i++) {
        // Mirrors the serial path: parallel work records metrics only for non-literal arguments.
        metricsTrackingStates[i] = treeBody[i].isLiteral() ? MetricsTrackingState.OFF : MetricsTrackingState.ON;
      }

      long startOfTreeEnvelope = System.nanoTime();
      // try-with-resources closes the ScheduledResults after every result has been collected, or
      // as soon as one result fails.
      try (ScheduledResults results = Schedule.scheduleAndEval(this, context, childEvalPaths, treeBody, scheduleConfig, FunctionCallScheduled.FACTORY, metricsTrackingStates)) {
        ReevaluationMetrics.Snapshot[] snapshots = new ReevaluationMetrics.Snapshot[length];
        for (int id = 0; id < length; id++) {
          treeBodyIndex++;
          // Results are read in argument order, so body[id] matches treeBody[id] whatever order
          // the work finished in.
          ScheduledResult result = results.getScheduledResultAt(id, context);
          try {
            body[id] = result.getValue();
          } finally {
            // The snapshot is taken in finally, so a failing argument still stores its metrics
            // before the exception propagates.
            snapshots[id] = result.getMetricSnapshot();
          }
        }
        // Only runs once all results are in; the parent's parameter metrics are then replaced by
        // the collected snapshots.
        addSnapshotsToParentMetrics(snapshots, reevaluationMetrics);
        if (!supportsReferences) {
          for (int id = 0; id < length; id++) {
            // On the parallel path, dereferencing covers all arguments, literals included.
            body[id] = body[id].dereference();
          }
        }
        return body;
      } finally {
        long durationNs = System.nanoTime() - startOfTreeEnvelope;
        // Record the parallel wait time and instance on the top-level context.
        AppianScriptContextTop topContext = context.getAppianTopParent();
        // The elapsed nanoseconds are truncated to whole milliseconds. For example, 2,500,000 ns
        // is recorded as 2 ms, and each parallel wait also adds one instance count on the
        // top-level context.
        topContext.recordParentWaitMs(TimeUnit.NANOSECONDS.toMillis(durationNs));
        topContext.recordParallelWaitInstance();
      }
    } catch (ExpressionRuntimeException e) {
      // The field id and the 1-based argument counter are attached, so the error names the
      // function and the argument that failed.
      throw e.inSpan(this).inParameter(id, treeBodyIndex);
    } catch (Exception e) {
      // Any other exception is wrapped in a FunctionException with the same parameter and span
      // information.
      throw new FunctionException(e).inParameter(id, treeBodyIndex).inSpan(this);
    }
  }

  private void addSnapshotsToParentMetrics(ReevaluationMetrics.Snapshot[] snapshots, ReevaluationMetrics metrics) {
    // Clears first so that the parameter list holds exactly one snapshot per argument, in argument
    // order, after the loop.
    metrics.clearParams();
    for (ReevaluationMetrics.Snapshot snapshot : snapshots) {
      metrics.addParam(snapshot);
    }
  }

  /**
   * Holds either an Id still to be resolved or an Evaluable to invoke directly. Callers check isId
   * or isEvaluable before calling the matching getter, because the other getter throws
   * UnsupportedOperationException.
   */
  public static abstract class IdOrEvaluable {
    public boolean isId() { return false; }
    public boolean isEvaluable() { return false; }
    public Id getId() { throw new UnsupportedOperationException(); }
    public Evaluable getEvaluable() { throw new UnsupportedOperationException(); }

    public static IdOrEvaluable id(Id id) {
      return new IsId(id);
    }

    public static IdOrEvaluable evaluable(Evaluable evaluable) {
      return new IsEvaluable(evaluable);
    }
  }

  public static final class IsEvaluable extends IdOrEvaluable  {
    private final Evaluable evaluable;
    private IsEvaluable(Evaluable evaluable) {
      // Rejecting null here means getEvaluable on an IsEvaluable never returns null.
      if (evaluable == null) {
        throw new NullPointerException("Cannot invoke null Evaluable");
      }
      this.evaluable = evaluable;
    }
    @Override
    public boolean isEvaluable() {
      return true;
    }
    @Override
    public Evaluable getEvaluable() {
      return evaluable;
    }
  }

  public static final class IsId extends IdOrEvaluable {
    private final Id id;
    private IsId(Id id) {
      // Rejecting null here means getId on an IsId never returns null.
      if (id == null) {
        throw new NullPointerException("Cannot invoke null Id Reference");
      }
      this.id = id;
    }
    @Override
    public boolean isId() {
      return true;
    }
    @Override
    public Id getId() {
      return id;
    }
  }

  /** Subclasses can override this method to supply a projected id or a lambda to invoke instead. */
  protected IdOrEvaluable getProjectedIdOrLambda(EvalPath evalPath, AppianScriptContext context, final Id id) throws ScriptException {
    // The default returns the call's own id unchanged, so resolution proceeds from it.
    return IdOrEvaluable.id(id);
  }

  /**
   * Evaluate this function call with the given evaluation path, context, and a pre-evaluated body.
   * Lambdas cannot be evaluated this way.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Only ids can be evaluated with values that are already computed; a lambda evaluable here
    // raises IllegalStateException.
    IdOrEvaluable idOrEvaluable = getProjectedIdOrLambda(evalPath, context, id);
    if (idOrEvaluable.isEvaluable()) {
      throw new IllegalStateException("Cannot directly evaluate lambda evaluable with pre-evaluated parameters");
    }
    Id id = idOrEvaluable.getId();
    // When the projection supplies a value for this id, that value is returned and the function is
    // neither resolved nor invoked.
    final Value supplement = Projection.supplementProjectedId(evalPath, context, id, body, keywords);
    if (supplement != null) {
      return supplement;
    }

    String name = id.getKey();

    // An empty or null key cannot name a function, so it fails before a performance measurement is
    // started.
    if (name == null || name.length() == 0) {
      throw new ParseTreeException("Invalid expression: missing function name").inSpan(getSpan()).inFunction(id);
    }
    ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
    final Measurement measurement = expressionEnvironment.getPerformanceMonitors().getFunctionPerformanceMonitor().begin(name);
    // -1 stands for an unknown source line when the call has no TokenText.
    int line = (source == null ? -1 : source.getLine());

    /* Resolve the ID.  If it evaluates directly to an Evaluable, use that.
     * Else, it must be external. */
    try {
      Resolved resolved = getResolved(evalPath, id, context);
      Evaluable evaluable = resolved.getEvaluable();
      if (evaluable != null) {
        if (keywords != null && !evaluable.supportsKeywords()) {
          throw new AppianRuntimeException(ErrorCode.KEYWORD_UNSUPPORTED, name);
        }
        if (evaluable.requiresKeywords()) {
          args.errorOnRequiredKeywords();
        }
        try {
          // A null result from the internal function is turned into a NULL-typed value below, so
          // callers receive a Value.
          Value result = context.evalInternalFunction(evalPath, id, keywords, body, context, evaluable, line);
          log(name, body, "function", result);
          return result != null ? result : Type.NULL.valueOf(null);
        } catch (ExpressionRuntimeException e) {
          throw e.inSpan(getSpan()).inFunction(id);
        } catch (Exception e) {
          throw new FunctionException(e.getMessage(), e).inSpan(getSpan()).inFunction(id);
        }
      }

      boolean external = resolved.getExternal();
      Id resolvedId = resolved.getId();
      // Reached with an id that did not resolve to an evaluable: unless it is allowed as external
      // and the context is outside constant mode, the call fails with a message built from the
      // resolution flags.
      if (!external || context.isConstantMode()) {
        boolean rule = resolved.getRule();
        boolean internal = resolved.getInternal();

        // The buffer lists the allowed kinds separated by commas. With rule and internal set and
        // external clear, it reads "rule, internal", giving "(not available as rule, internal)".
        StringBuilder buffer = new StringBuilder();

        if (rule) {
          buffer.append("rule");

          if (internal || external) {
            buffer.append(", ");
          }
        }

        if (internal) {
          buffer.append("internal");

          if (external) {
            buffer.append(", ");
          }
        }

        if (external) {
          buffer.append("external");
        }

        throw new ParseTreeException("Invalid function " + resolvedId + " (not available as " + buffer + ")").inSpan(getSpan()).inFunction(resolvedId);
      }

      try {
        Value result = context.evalExternalFunction(evalPath, resolvedId, keywords, body, context, line);
        log(name, body, "function", result);
        return result;
      } catch (ExpressionRuntimeException e) {
        throw e.inSpan(getSpan()).inFunction(resolvedId);
      } catch (Exception e) {
        throw new FunctionException(e).inSpan(getSpan()).inFunction(resolvedId);
      }
    } finally {
      // Ends the per-function measurement on every path, including a thrown exception.
      measurement.end();
    }
  }

  private boolean isRuleEvaluable(Evaluable evaluable) {
    // A projection wrapper reports the kind of the evaluable it wraps, so a projected rule is
    // still dispatched as a rule.
    if (evaluable instanceof ProjectionEvaluable) {
      return ((ProjectionEvaluable) evaluable).isRuleEvaluable();
    } else {
      return evaluable instanceof RuleEvaluable;
    }
  }

  private boolean isRuleEvaluableRequiresTree(Evaluable evaluable) {
    if (evaluable instanceof ProjectionEvaluable) {
      return ((ProjectionEvaluable) evaluable).isRuleEvaluableRequiresTree();
    } else {
      return evaluable instanceof RuleEvaluableRequiresTree;
    }
  }

  private Value evalEvaluable(EvalPath evalPath, AppianScriptContext context, Tree[] treeBody, Evaluable evaluable, Id id) {
    // Rejects keyword arguments before evaluating anything when the evaluable cannot accept them.
    // The error uses the display id, if one is set, so it names the function as written.
    if (keywords != null && !evaluable.supportsKeywords()) {
      final Id idForException = getIdForException(id);
      String evolvedDisplayNameId = ExpressionRuntimeException.getFunctionDisplayName(idForException, id.getDomain());
      throw new AppianRuntimeException(ErrorCode.KEYWORD_UNSUPPORTED, evolvedDisplayNameId);
    }
    if (evaluable.requiresKeywords()) {
      args.errorOnRequiredKeywords();
    }

    try {
      Value value;
      // The tree-requiring check comes first, so an evaluable of both kinds takes the overload
      // that also receives this node.
      if (isRuleEvaluableRequiresTree(evaluable)) {
        try {
          value = ((RuleEvaluableRequiresTree) evaluable).eval(evalPath, this, keywords, treeBody, context);
        } catch (DefaultEvaluable.SwitchToProjection e) {
          // SwitchToProjection makes the rule evaluable fall back to normal evaluation through
          // evalProjection instead of its tree-based call.
          value = evalProjection(evalPath, context, treeBody, evaluable, id);
        }
      } else if (isRuleEvaluable(evaluable)) {
        try {
          value = ((RuleEvaluable) evaluable).eval(evalPath, keywords, treeBody, context);
        } catch (DefaultEvaluable.SwitchToProjection e) {
          value = evalProjection(evalPath, context, treeBody, evaluable, id);
        }
      } else {
        value = evalImmediate(evalPath, context, treeBody, evaluable, id);
      }
      log(getName(), treeBody, "function", value);
      // A null result becomes a NULL-typed value, matching the pre-evaluated eval path.
      return value != null ? value : Type.NULL.valueOf(null);
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inFunction(getIdForException(id));
    } catch (AppianRuntimeException e) {
      // The message is localized with the context locale, or with Locale.US when there is no
      // context.
      throw new FunctionException(e.getLocalizedMessage(context == null ? Locale.US : context.getLocale()), e).inSpan(this).inFunction(getIdForException(id));
    } catch (Exception e) {
      throw new FunctionException(e.getMessage(), e).inSpan(this).inFunction(getIdForException(id));
    }
  }

  private Id getIdForException(Id id) {
    // displayId, when set, is the name shown in exceptions in place of the id used for lookup.
    return displayId != null ? displayId : id;
  }

  private Value evalProjection(EvalPath evalPath, AppianScriptContext context, Tree[] treeBody, Evaluable evaluable, Id id ) throws ScriptException {
    // A lambda literal without an id cannot be called with deferred arguments.
    if (id == null && evaluable instanceof LambdaEvaluable) {
      // A lambda with no id cannot be re-dispatched once the rule call asked to switch to
      // projection, so this case stops with an error.
      throw new ParseTreeException("Cannot directly call lambda literal with deferred arguments");
    }
    return evalImmediate(evalPath, context, treeBody, evaluable, id);
  }

  private Value evalImmediate(EvalPath evalPath, AppianScriptContext context, Tree[] treeBody, Evaluable evaluable, Id id) throws ScriptException {
    ReevaluationMetrics.Kind metricsKind = evaluable.getMetricsKind();
    String metricsName = evaluable.getMetricsName();
    // If a looping function higher on the eval path already started metrics of this kind and name,
    // they are not started or stopped again here, which avoids a nested timer for each iteration.
    final boolean metricsAlreadyStarted = evalPath.insideLoopingFunction(metricsKind, metricsName);
    ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
    ReevaluationMetrics metrics = expressionEnvironment.getReevaluationMetrics();

    if (!metricsAlreadyStarted) {
      metrics.start(metricsKind, metricsName);
    }
    try {
      boolean isRuleEvaluable = isRuleEvaluable(evaluable);
      boolean isRuleEvaluableRequiresTree = isRuleEvaluableRequiresTree(evaluable);
      // Rule-style evaluables get the raw trees and other evaluables get evaluated values; this
      // second check chooses which path evalImmediate takes.
      if (isRuleEvaluable || isRuleEvaluableRequiresTree) {
        return evaluateTreeBody(evalPath, context, treeBody, evaluable, id, isRuleEvaluableRequiresTree);
      } else {
        return evaluateValueBody(evalPath, context, treeBody, evaluable, id);
      }
    } finally {
      if (!metricsAlreadyStarted) {
        metrics.stop(metricsKind, metricsName);
      }
    }
  }

  private Value evaluateValueBody(EvalPath evalPath, AppianScriptContext context, Tree[] treeBody, Evaluable evaluable, Id id) throws ScriptException {
    // Whether the evaluable supports references decides whether evalChildren dereferences the
    // argument values.
    Value[] body = evalChildren(evalPath, context, treeBody, evaluable.supportsReferences());
    // A projected id takes precedence over evaluating the function with the evaluated arguments.
    final Value supplement = Projection.supplementProjectedId(evalPath, context, id, body, keywords);
    if (supplement != null) {
      return supplement;
    } else {
      // The line passed along is -1 when there is no source text, as in eval.
      return context.evalInternalFunction(evalPath, id, keywords, body, context, evaluable, source != null ? source.getLine() : -1);
    }
  }

  private Value evaluateTreeBody(EvalPath evalPath, AppianScriptContext context, Tree[] treeBody, Evaluable evaluable, Id id, boolean isRuleEvaluableRequiresTree) throws ScriptException {
    // Rule evaluables receive the unevaluated argument trees.
    final Value supplement2 = Projection.supplementProjectedId(evalPath, context, id, treeBody, keywords);
    if (supplement2 != null) {
      return supplement2;
    }
    if (isRuleEvaluableRequiresTree) {
      return ((RuleEvaluableRequiresTree) evaluable).eval(evalPath, this, keywords, treeBody, context);
    } else {
      return ((RuleEvaluable) evaluable).eval(evalPath, keywords, treeBody, context);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    // The cached literal path is skipped inside substituted functions; there the call is evaluated
    // normally each time.
    if (isLiteral() && !evalPath.isInsideSubstitutedFunction()) {
      // literalValue is computed on the first evaluation and returned afterwards. It is volatile,
      // so other threads see the stored value.
      if (literalValue == null) {
        // Handle Literal function via LiteralFunction.
        Value[] values = new Value[body.length];
        for (int i = 0; i < body.length; i++) {
          values[i] = body[i].eval(evalPath, context);
        }

        final Value supplement1 = Projection.supplementProjectedId(evalPath, context, id, values,
            keywords);
        FunctionCallProductMetricService functionCallProductMetricService = context.getExpressionEnvironment()
            .getFunctionCallProductMetricService();
        // Function-call product metrics are counted only when no projection value was supplied and
        // both the context and the metric service allow it.
        if (supplement1 == null && context.areFunctionCallProductMetricsEnabled()
            && functionCallProductMetricService.shouldCaptureProductMetrics()) {
          Id functionCallId = getQualifiedId();
          functionCallProductMetricService.countFunctionCall(functionCallId.getName(),
              isSystemOnly(),
              evalPath.isInsideSysRule(),
              CalledParameters.construct(body.length, keywords,
                  literalFunction.getKeywords(),
                  literalFunction.supportsDynamicKeywords()));
        }
        // A projection value is cached in place of the literal function's result when one is
        // supplied.
        literalValue = supplement1 != null ? supplement1 : literalFunction.evalAsLiteral(evalPath, keywords, values, context);
      }

      return literalValue;
    }

    IdOrEvaluable idOrEvaluable = getProjectedIdOrLambda(evalPath, context, id);
    if (idOrEvaluable.isEvaluable()) {
      // Lambdas supplied by getProjectedIdOrLambda skip id resolution and the system-only check,
      // and are invoked directly with the call's own id.
      return evalEvaluable(evalPath, context, body, idOrEvaluable.getEvaluable(), id);
    }
    Id underlyingId = idOrEvaluable.getId();

    String name = underlyingId.getKey();

    if (name == null || name.length() == 0) {
      throw new ParseTreeException("Invalid expression: missing function name").inSpan(this).inFunction(underlyingId);
    }

    ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
    final Measurement measurement = expressionEnvironment.getPerformanceMonitors().getFunctionPerformanceMonitor().begin(name);

    try {
      /* Resolve the ID.  If it evaluates directly to an Evaluable, use that.
       * Else, it must be external. */
      Resolved resolved = null;

      try {
        resolved = getResolved(evalPath, underlyingId, context);
      } catch (ParseTreeException ex) {
        // Resolution errors get this node's span and the id being resolved before they propagate.
        throw ex.inSpan(this).inFunction(underlyingId);
      }

      Evaluable evaluable = resolved.getEvaluable();
      if (resolved.getEvalPath() != null) {
        // When resolution came through a value that carries its own eval path, or through a
        // lambda's location, that path is appended so evaluation continues in that context.
        evalPath = evalPath.addEvalPath(resolved.getEvalPath());
      }

      // System-only evaluables may only be called when the eval path is inside a sys rule.
      if (evaluable.isSystemOnly() && !evalPath.isInsideSysRule()) {
        throw new FunctionException(resolved.getId() + " cannot be called from user rule");
      }
      // resolved.getId() has any projection removed, which can make it differ from underlyingId.
      return evalEvaluable(evalPath, context, body, evaluable, resolved.getId());
    }
    finally {
      measurement.end();
    }
  }

  @SuppressWarnings("rawtypes")
  public static void log(String name, Object[] body, String type, Value result) {
    // Returns early so the message string is built only when debug logging is on.
    if (!LOG.isDebugEnabled()) {
      return;
    }

    // The logged line reads type!name(arg1, arg2) => result. For example, a call to sum with 1 and
    // 2 logs "function!sum(1, 2) => 3".
    StringBuilder buffer = new StringBuilder(type + "!" + name + "(");

    if (body != null) {
      int length = body.length;

      for (int i = 0; i < length; i++) {
        if (i != 0) {
          buffer.append(", ");
        }
        buffer.append(body[i]);
      }
    }

    buffer.append(") => ");
    buffer.append(result);

    LOG.debug(buffer.toString());
  }

  private Resolved resolve(EvalPath evalPath, final Id id, AppianScriptContext context, Function<String, Type<?>> typeRetriever) {
    // Starts resolution with this call site's own flags; the longer overload may change them while
    // it follows id references.
    return resolve(evalPath, id, context, typeRetriever, rule, internal, external, type);
  }

  private Resolved resolve(EvalPath evalPath, final Id id, AppianScriptContext context,
      Function<String, Type<?>> typeRetriever,
      boolean rule, boolean internal, boolean external, boolean type) {
    Id currentId = id;

    // Actor domain ids are handled by an ActorEvaluable when EPEx is enabled.
    if (currentId.getDomain().isActor() && context.isEPExEnabled()) {
      return new Resolved(evalPath, new ActorEvaluable(
          getLexicalEvalPath(), context, source, currentId, args, displayId, annotations), currentId, source);
    }

    // Eval path of the value the id was last dereferenced from, if any.
    EvalPath maybeChildEvalPath = null;

    ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();

    RuleRepository ruleRepository = expressionEnvironment.getRuleRepository();

    Value value;

    // Each pass tries the lookup steps in a fixed order: rules, sys built-ins, internal functions,
    // the eval-domain stop, static types, then context variables. Only a variable that holds an id
    // reference starts another pass.
    while (true) {
      String name = currentId.getKey();

      if (name == null || name.length() == 0) {
        throw new ParseTreeException("Invalid expression: missing function name");
      }

      boolean isEvalDomain = currentId.getDomain().isEval();

      /* Handle all @rules and rules!, if allowed.  It's okay to bypass the domain
       * check since they'll be bypassed in the internal call anway. */
      if ((rule && Domain.isOneOf(currentId.getDomain(), Domain.DEFAULT, Domain.RULE)) || Domain.isOneOf(currentId.getDomain(), Domain.FN)) {
        Rule r = ruleRepository.getRuleById(currentId);

        // In the eval domain, only plugin component rules are accepted from the rule repository.
        if (r != null && (!isEvalDomain || PluginComponentRule.isPluginComponentRule(r))) {
          return new Resolved(maybeChildEvalPath, r, currentId, source);
        }
      }

      /* Check for a built-in function. */
      if (currentId.getDomain().isDomain(Domain.SYS)) {
        /* If we're inside a sys rule, we can call protected built-in sys functions.
         * Otherwise, only public ones are allowed.  The lexical eval path, when present,
         * decides whether we are inside a sys rule. */
        EvalPath lexicalPeekPath = getLexicalEvalPath();
        // The lexical eval path, when present, decides whether protected sys functions are
        // visible; otherwise the dynamic eval path does.
        boolean inSysRule = lexicalPeekPath == null ? evalPath.isInsideSysRule() : lexicalPeekPath.isInsideSysRule();
        FunctionRepository.SearchMode searchMode = inSysRule ? FunctionRepository.SearchMode.ANY : FunctionRepository.SearchMode.PUBLIC;
        Evaluable<?> f = expressionEnvironment.getFunctionRepository().getFunction(currentId, searchMode);

        if (f != null) {
          final EvalPath capturedEvalPath = maybeChildEvalPath;
          final Id capturedId = currentId;
          // The function may return its own Resolved; otherwise a default one is built from the
          // captured path and id.
          return f.customizedResolve(maybeChildEvalPath, context, currentId) // Lets the function supply its own resolution.
                  .orElseGet(() -> new Resolved(capturedEvalPath, f, capturedId, source));
        }

        // A sys-domain id that is not a built-in function may still name a rule.
        Rule r = ruleRepository.getRuleById(currentId);

        if (r != null) {
          return new Resolved(maybeChildEvalPath, r, currentId, source);
        }
      }

      /* Check for an internal function.  It's okay to bypass the domain
       * check since it'll be bypassed in the internal call anyway. */
      if (internal) {
        // Internal functions are looked up by the bare key, whatever the id's domain.
        Evaluable f = expressionEnvironment.getFunctionRepository().getFunction(name);

        if (f != null) {
          return new Resolved(maybeChildEvalPath, f, currentId, source);
        }
      }

      // Eval-domain ids that match nothing above stop here and are never looked up as types or
      // variables.
      if (isEvalDomain) {
        return notFound(evalPath, maybeChildEvalPath, currentId, context, rule, internal, external, type, source);
      }

      /* Check for a static type. */
      if (type && Domain.TYPE.equals(currentId.getDomain())) {
        // Static types are resolved by their original key through the given type retriever.
        Evaluable f = new TypeEvaluable(typeRetriever.apply(currentId.getOriginalKey()));

        return new Resolved(maybeChildEvalPath, f, currentId, source);
      }

      /* Check for a variable. */
      try {
        value = context.getAttribute(currentId);
      }
      catch (InvalidVariableException e) {
        // An invalid variable name is reported as an unresolved function rather than as a variable
        // error.
        return notFound(evalPath, maybeChildEvalPath, currentId, context, rule, internal, external, type, source);
      }

      // Null or deferred variables cannot be called; this is checked both before and after
      // dereferencing.
      if (Value.isNull(value) || Type.DEFERRED.equals(value.getType())) {
        return notFound(evalPath, maybeChildEvalPath, currentId, context, rule, internal, external, type, source);
      }

      // Be sure to dereference since functions often wrap their arguments in
      // ReferenceValues.
      value = value.dereference().getRuntimeValue();

      if ((value.getValue() == null) || Type.DEFERRED.equals(value.getType())) {
        return notFound(evalPath, maybeChildEvalPath, currentId, context, rule, internal, external, type, source);
      }

        maybeChildEvalPath = value instanceof ValueWithEvalPath ? ((ValueWithEvalPath) value).getEvalPath() : null;
      // A variable holding a type becomes a TypeEvaluable for that type.
      if (Type.TYPE.equals(value.getType())) {
          Type<?> t = (Type<?>) value.getValue();
        Evaluable f = new TypeEvaluable(t);
        return new Resolved(maybeChildEvalPath, f, currentId, source);
      }

      if (Type.ID_REFERENCE.equals(value.getType())) {
        // Iterate using the refered function name.
        currentId = (Id) value.getValue();

        if (currentId == null) {
          throw new ParseTreeException("Invalid expression: missing function name");
        }


        // An id that carries a lambda resolves to that lambda with no further lookup.
        if (currentId.hasLambda()) {
          final Evaluable f;
          IdWithLambda idWithLambda = (IdWithLambda) currentId;
          f = idWithLambda.getLambda();

          return new Resolved(maybeChildEvalPath, f, currentId, source);
        }

        // Update domain restrictions based on new ID after deref.
        Domain targetDomain = currentId.getDomain();
        // The flags are recomputed from the target's domain, so the referenced id is searched as
        // its own domain allows and not as the original call site did.
        internal = DefaultEvaluable.searchInternal(targetDomain);
        external = DefaultEvaluable.searchExternal(targetDomain);
        rule = DefaultEvaluable.searchRule(targetDomain);
        type = DefaultEvaluable.searchType(targetDomain);

        if (type) {
          final String qualifiedTypeName = currentId.getOriginalKey();

          try {
            Type<?> t = typeRetriever.apply(qualifiedTypeName);
            Evaluable f = new TypeEvaluable(t);

            return new Resolved(maybeChildEvalPath, f, currentId, source);
          } catch (InvalidTypeException e) {
            // A type id whose type cannot be retrieved is reported as an invalid function, with
            // the type error as cause.
            throw new ParseTreeException("Invalid function 'type!" + qualifiedTypeName + "' due to invalid type", e);
          }
        }

        // Proceed to next iteration.

      } else {
        break;
      }
    }

    /* Handle closures (super specialized internal functions) */
    if (Type.LAMBDA.equals(value.getType())) {
      final LambdaEvaluable lambdaClosure = (LambdaEvaluable) value.getValue();
      // A projected id is kept for the lambda; otherwise a LambdaId wraps the closure so the call
      // has an id.
      final Id lambdaId = currentId instanceof Projection ? currentId : new LambdaId(lambdaClosure);
      // The lambda's own location is used as the eval path, so its body is evaluated where it was
      // defined.
      return new Resolved(lambdaClosure.getLocation(), lambdaClosure, lambdaId, source);
    }

    return notFound(evalPath, maybeChildEvalPath, currentId, context, rule, internal, external, type, source);
  }

  private Resolved notFound(EvalPath evalPath, EvalPath maybeChildEvalPath, Id id, AppianScriptContext context,
        boolean rule, boolean internal, boolean external, boolean type, TokenText source) {
    // When external calls are not allowed, the error names the root function of the sys rule stack
    // instead of an id reached through indirection.
    if (!external) {
      /* If not external, that means we're a built-in function.  We raise an
       * exception about the actual built-in function in spite of any
       * context-sensitive indirection otherwise. */
      id = getRootUnsupportedFunctionId(evalPath, id);
    }
    // This Resolved has a null evaluable, so its constructor either throws a ParseTreeException or
    // falls back to an ExternalEvaluable.
    return new Resolved(maybeChildEvalPath, null, id, context, rule, internal, external, type, source);
  }

  /**
   * When an unresolvable id is reached inside a sys rule, reports the id of the rule whose parent
   * stack frame crosses into the system context instead of the id itself, unless the current rule
   * is suppressed or a lambda is executing.
   */
  public static Id getRootUnsupportedFunctionId(EvalPath evalPath, Id id) {
    final Rule peekRule = evalPath.peekRule();
    // The id is returned unchanged when the path is outside any sys rule, a lambda is executing,
    // no rule is on the path, or the top rule is suppressed.
    if (!evalPath.isInsideSysRule() || evalPath.getLambdaExecutionContext() != null || peekRule == null
        || ExpressionRuntimeException.isSuppressed(peekRule.getId())) {
      return id;
    }
    // Walks toward the root one segment at a time and returns the first rule whose caller frame
    // lies outside the system context. If none is found, the original id is returned.
    while (!evalPath.getListOfSegments().isEmpty()) {
      Rule rule = evalPath.peekRule();
      if (rule != null && parentStackFrameCrossesIntoSystemContext(evalPath)) {
        return rule.getId();
      }
      evalPath = evalPath.getParent();
    }
    return id;
  }

  /**
   * Returns true if the parent stack frame of the given evalPath is not in a system rule
   * or has a rule that is suppressed. If there is no rule in the parent stack frame, returns true.
   */
  private static boolean parentStackFrameCrossesIntoSystemContext(EvalPath evalPath) {
    EvalPath parentEvalPath = evalPath.getParent();
    Rule parentRule = parentEvalPath.peekRule();
    // The caller frame counts as outside the system context when it has no rule, its rule is
    // suppressed, or it is not inside a sys rule.
    return parentRule == null || (ExpressionRuntimeException.isSuppressed(parentRule.getId()) || !parentEvalPath.isInsideSysRule());
  }

  /**
   * The fallback used when nothing else resolves an id; it hands the call to the context's
   * external function evaluation.
   */
  public static class ExternalEvaluable extends DefaultEvaluable {
    private Id id;
    /**
     * context and source are transient, so after Java deserialization they are null and eval0
     * reports line -1.
     */
    private transient AppianScriptContext context;
    private transient TokenText source;

    private static final long serialVersionUID = 1L;

    public ExternalEvaluable(Id id, AppianScriptContext context, TokenText source) {
      super(id.getKey());
      this.id = id;
      this.context = context;
      this.source = source;
    }

    @Override
    public Value<?> eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
      int line = (source == null ? -1 : source.getLine());

      // The context passed to eval0 is used for the call, not the one stored at construction.
      return context.evalExternalFunction(evalPath, id, keywords, value, context, line);
    }

    @Override
    public void discover(DiscoveryBindings bindings, String[] keywords, Tree... body) throws ScriptException {
      /* Record the plugin providing this function, if any. */
      String key = bindings.getAppianScriptContext().getExpressionEnvironment().getPortableFunctionEvaluator().getPluginKeyByFunctionName(id.getKey());

      if (key != null) {
        // The plugin key is recorded as a literal plugin UUID on the call's source line, if there
        // is one.
        bindings.useLiteralUuid(Type.PLUGIN, key, TokenText.getLine(source));
      }
    }
  }

  /**
   * The outcome of resolving an id: the evaluable to call, the id with any projection removed, the
   * eval path to append, and the call-site flags used for errors.
   */
  public static class Resolved {
    private final Evaluable evaluable;
    private final Id id;

    // Metadata from the call site.
    private final boolean rule;
    private final boolean internal;
    private final boolean external;
    private final boolean type;

    private final EvalPath evalPath;

    public Resolved(EvalPath evalPath, Evaluable evaluable, Id id, TokenText source) {
      // Flags default to false, but because the evaluable is expected to be non-null here they do
      // not affect the outcome.
      this(evalPath, evaluable, id, null, false, false, false, false, source);
    }

    public Resolved(EvalPath evalPath, Evaluable evaluable, Id id, AppianScriptContext context, boolean rule,
          boolean internal, boolean external, boolean type, TokenText source) {
      // Resolver values are based on call site.
      this.rule = rule;
      this.internal = internal;
      this.external = external;
      this.type = type;
      this.evalPath = evalPath;
      // A null evaluable means the id was not found. Without external permission a
      // ParseTreeException lists the allowed kinds; otherwise an ExternalEvaluable is created.
      if (evaluable == null) {
        if (!external) {
          List<String> avail = new ArrayList<>();

          if (rule) {
            avail.add("rule");
          }

          if (internal) {
            avail.add("internal");
          }

          if (type) {
            avail.add("type");
          }

          // For sys-domain ids, the folded key is mapped back to a display name so the message
          // shows the name as the user would write it.
          String ruleKey = Domain.SYS.equals(id.getDomain()) ?
              context.getExpressionEnvironment().getEvolutionMetadataProviders().getRuleEvolutionMetadataProvider()
                  .getDisplayNameByFoldedName(id.getKey()) :
              null;
          String idDisplayName = ruleKey == null ? id.toString() : new Id(Domain.SYS, ruleKey).toString();
          String messageIfNothingInAvail = "The function " + idDisplayName + " is unavailable.";
          String messageIfAvailHasContents =
              "Invalid function " + idDisplayName + " (not available as "
                  + Arrays.toString(avail.toArray(new String[avail.size()])) + ")";
          // With rule and internal allowed and type not allowed, the message ends in "(not
          // available as [rule, internal])". With no kinds allowed, it says the function is
          // unavailable.
          String messageText = avail.isEmpty() ? messageIfNothingInAvail : messageIfAvailHasContents;
          throw new ParseTreeException(messageText);
        }

        // Falling back to an external function is recorded on the context as disallowing constant
        // mode.
        context.disallowConstantMode("external");

        // Nothing else resolved the id, so fall back to an external function.
        evaluable = new ExternalEvaluable(id, context, source);
      }
      // The evaluable is passed through ProjectionEvaluable.project with the original id, before
      // the projection is removed from the stored id.
      this.evaluable = ProjectionEvaluable.project(id, evaluable);

      this.id = id instanceof Projection ? ((Projection) id).removeProjection() : id;
    }

    public Evaluable getEvaluable() {
      return this.evaluable;
    }

    public Id getId() {
      return this.id;
    }

    public EvalPath getEvalPath() {
      return this.evalPath;
    }

    public boolean getRule() {
      return this.rule;
    }

    public boolean getInternal() {
      return this.internal;
    }

    public boolean getExternal() {
      return this.external;
    }

    public boolean getType() {
      return this.type;
    }

    @Override
    public String toString() {
      return id
          + (evaluable != null ? " (" + evaluable.getClass().getName() + ")" : "");
    }
  }

  @Override
  protected Structure[] analyzeChildren(StructureBindings bindings) throws ScriptException {
    return analyzeChildren(bindings, getBody());
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body)
      throws ScriptException {

    // Literal calls are analyzed as literals first; resolution is attempted only when that returns
    // null.
    Structure literalValue = analyzeLiteral(bindings, body);
    if (literalValue != null) {
      return literalValue;
    }

    final AppianScriptContext context = bindings.getAppianScriptContext();
    // Analysis resolves as if inside a system rule, so protected sys functions are visible to it.
    Evaluable evaluable = getResolved(EvalPath.init().insideSystemRule(), id, context).getEvaluable();
    if (evaluable != null) {
      return evaluable.analyze(bindings, keywords, body);
    }

    return Structure.unknown();
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree[] body = getBody();

    // Discover any evaluables we are passing in as arguments
    for (Tree tree : body) {
      // Arguments are discovered before the call itself, so evaluables passed as arguments are
      // recorded even if this call fails to resolve.
      tree.discover(bindings);
    }

    if (id == null) {
      // No function id to resolve.
      return;
    }

    Evaluable evaluable;
    try {
      final AppianScriptContext context = bindings.getAppianScriptContext();
      // Uses Type::getType, unlike evaluation, which also accepts deactivated types.
      final Resolved r = resolve(EvalPath.init().insideSystemRule(), id, context, Type::getType);
      evaluable = r.getEvaluable();
    }
    catch (Exception ex) {
      // record unknown function calls
      bindings.invalidEvaluable(id, TokenText.getLine(source));
      return;
    }

    if (evaluable != null) {
      discoverBindings(bindings, evaluable);
    } else {
      try {
        String qualifiedName = id.getOriginalKey();
        // When resolution gives no evaluable, the portable function evaluator is asked by
        // qualified name; failures there are rethrown as ExpressionRuntimeException.
        evaluable = bindings.getAppianScriptContext().getExpressionEnvironment().getPortableFunctionEvaluator().resolve(qualifiedName);

        if (evaluable != null) {
          discoverBindings(bindings, evaluable);
        }
      } catch (Exception e) {
        throw new ExpressionRuntimeException(e);
      }
    }
  }

  private void discoverBindings(DiscoveryBindings bindings, Evaluable evaluable) throws ScriptException {
    Integer line = TokenText.getLine(source);
    // The evaluable is recorded before its own discover runs, so its bindings follow its entry.
    bindings.evaluable(id, evaluable, line);

    evaluable.discover(bindings, keywords, getBody());
    if (evaluable instanceof PluginComponentRule) {
      ((PluginComponentRule)evaluable).discoverPluginBindings(bindings, line);
    }
  }

  @Override
  protected ResourceBoundCategory calculateResourceBoundCategoryOfFunction() {
    if (id == null) {
      // Id is null for function calls created without a function id.
      return ResourceBoundCategory.NON_IO_BOUND;
    }

    // Only sys, fn and default domain ids are looked up in the function repository; all other
    // domains count as not IO-bound.
    if (!id.isDomain(Domain.SYS) && !id.isDomain(Domain.FN) && !id.isDefaultDomain()) {
      return ResourceBoundCategory.NON_IO_BOUND;
    }

    FunctionRepository functionRepository = EvaluationEnvironment.getFunctionRepository();
    if (functionRepository == null) {
      return ResourceBoundCategory.NON_IO_BOUND;
    }
    return functionRepository.getResourceBoundCategory(id);
  }

  @Override
  public final boolean isLiteral() {
    // True only when getLiteralFunction found a literal function at construction, which requires
    // every argument to be literal.
    return this.literalFunction != null;
  }

  private LiteralFunction getLiteralFunction() {
    // The id must be one of the registered literal function ids. For example, true() or cast with
    // only literal arguments qualifies, while cast with a variable argument does not.
    LiteralFunction literal = POTENTIAL_LITERALS.get(id);
    if (literal == null) {
      return null;
    }
    Tree[] body = args.getBody();
    // A null body has no arguments to check, so the call counts as literal.
    if (body == null) {
      return literal;
    }
    for (Tree bodyElement : body) {
      if (!bodyElement.isLiteral()) {
        return null;
      }
    }
    return literal;
  }
  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  @Override
  protected <T> void performPostVisitActions(TreeVisitor<T> treeVisitor) {
    treeVisitor.postVisitActions(this);
  }

  @Override
  public boolean supportsEvaluableInvocation() {
    return true;
  }

  /**
   * Appends annotations to the buffer before calling the super implementation.
   */
  @Override
  public StringBuilder appendBodyString(StringBuilder b, boolean serializeComments) {
    // Annotations are written before the call text, so the serialized expression keeps them in
    // front of the call.
    b.append(annotations.toExpressionString());
    return super.appendBodyString(b, serializeComments);
  }
}
