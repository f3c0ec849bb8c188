/*
 * Turns a lexed token stream into an expression tree by recursive descent, then evaluates that
 * tree against a script context; the class also serves as a javax.script CompiledScript. The
 * constructors lex a script or take tokens, and parse() walks the precedence chain from
 * root_expression down to primary_expression. That walk consumes the shared tokens field from the
 * front and records referenced ids in use and dependencies in builders; once parsing ends, the
 * dependency sets are exposed as read-only views. Evaluation goes through the eval overloads into
 * evalInner, which splits off a top-level assignment, evaluates the tree, then dereferences the
 * result, optionally externalizes it and assigns it. Two static registries map names and ids to
 * special-function factories, which are consulted while calls are parsed.
 */
package com.torneno.core.expr;

import com.torneno.common.monitoring.LiteralObjectReferenceCounter;
import com.torneno.core.Structure;
import com.torneno.core.configuration.PortableSailConfiguration;
import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.Lex.Token;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.InvalidRuleUUIDException;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.fn.BindAppianInternal;
import com.torneno.core.expr.fn.ForceStatelessMode;
import com.torneno.core.expr.fn.WithEvalState;
import com.torneno.core.expr.fn.convert.ToExpressionTypeAppianInternal;
import com.torneno.core.expr.fn.dynamic.EffectiveInputsOfTree;
import com.torneno.core.expr.fn.dynamic.EncryptedTypeCastOverrideAppianInternal;
import com.torneno.core.expr.fn.dynamic.InvalidFunction;
import com.torneno.core.expr.fn.info.Cache;
import com.torneno.core.expr.fn.info.DefaultValue;
import com.torneno.core.expr.fn.info.Keyword;
import com.torneno.core.expr.fn.looping.SleepAppianInternal;
import com.torneno.core.expr.fn.vector.SortByComparator;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.performance.Measurement;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.reaction.ChainReaction;
import com.torneno.core.expr.reaction.ExternalReaction;
import com.torneno.core.expr.reaction.Save;
import com.torneno.core.expr.reaction.SaveAppianObjectServiceCache;
import com.torneno.core.expr.reaction.SaveOperator;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.expr.rule.RulesCache;
import com.torneno.core.expr.tree.Add;
import com.torneno.core.expr.tree.And;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.AssignOperator;
import com.torneno.core.expr.tree.BindType;
import com.torneno.core.expr.tree.BlockFastDynamicCategorization;
import com.torneno.core.expr.tree.ByReference;
import com.torneno.core.expr.tree.Cat;
import com.torneno.core.expr.tree.Choose;
import com.torneno.core.expr.tree.CollectLocalVariablesInfo;
import com.torneno.core.expr.tree.CollectTimingData;
import com.torneno.core.expr.tree.Constant;
import com.torneno.core.expr.tree.Datasource;
import com.torneno.core.expr.tree.DeferredArgumentLiteral;
import com.torneno.core.expr.tree.Div;
import com.torneno.core.expr.tree.Eq;
import com.torneno.core.expr.tree.Eval;
import com.torneno.core.expr.tree.EvalInterfaceInvocationForXray;
import com.torneno.core.expr.tree.EvalLexical;
import com.torneno.core.expr.tree.EvalWithBindings;
import com.torneno.core.expr.tree.ForceAllowParallelEvaluation;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.FunctionCallDynamic;
import com.torneno.core.expr.tree.Ge;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.core.expr.tree.Gt;
import com.torneno.core.expr.tree.If;
import com.torneno.core.expr.tree.Index;
import com.torneno.core.expr.tree.InvalidConstant;
import com.torneno.core.expr.tree.InvalidFreeformRule;
import com.torneno.core.expr.tree.Lambda;
import com.torneno.core.expr.tree.LambdaAppianInternal;
import com.torneno.core.expr.tree.Le;
import com.torneno.core.expr.tree.ListAtIndices;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.Load;
import com.torneno.core.expr.tree.LocalVariables;
import com.torneno.core.expr.tree.Localize;
import com.torneno.core.expr.tree.Lt;
import com.torneno.core.expr.tree.Mul;
import com.torneno.core.expr.tree.Nand;
import com.torneno.core.expr.tree.Ne;
import com.torneno.core.expr.tree.Neg;
import com.torneno.core.expr.tree.Nor;
import com.torneno.core.expr.tree.Or;
import com.torneno.core.expr.tree.Pct;
import com.torneno.core.expr.tree.Pow;
import com.torneno.core.expr.tree.Range;
import com.torneno.core.expr.tree.RefreshAlways;
import com.torneno.core.expr.tree.RefreshVariable;
import com.torneno.core.expr.tree.ReturnVariableBindingsSignalCatcher;
import com.torneno.core.expr.tree.Rules;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.SingleThreaded;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.StatementList;
import com.torneno.core.expr.tree.Sub;
import com.torneno.core.expr.tree.SyncState;
import com.torneno.core.expr.tree.Try;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.When;
import com.torneno.core.expr.tree.With;
import com.torneno.core.expr.tree.WithSingleThreaded;
import com.torneno.core.expr.tree.match.Match;
import com.torneno.core.expr.tree.performancelog.PerformanceLogFunction;
import com.torneno.core.expr.tree.performancelog.PerformanceLogPageFunction;
import com.torneno.core.expr.tree.substitutingfunctions.EvalWithMocks;
import com.torneno.core.expr.tree.substitutingfunctions.EvalWithObjectReferences;
import com.torneno.core.expr.tree.substitutingfunctions.EvalWithSpies;
import com.torneno.core.expr.tree.substitutingfunctions.Spy;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tempo.util.FeatureContext;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one parsed expression plus what parsing learned about it. Parsing runs entirely inside the
 * constructor, so construction either yields a parsed instance or throws. The parse methods change
 * the tokens, use and builders fields in place, so an instance is never parsed twice.
 */
@ObjectiveCName("SAILParse")
public class Parse extends CompiledScript {
  /**
   * Names the logger and is also the class reported to FeatureContext around each evaluation.
   */
  private static final Class LOG_CLASS = Parse.class;

  static final Logger LOG = LoggerFactory.getLogger(LOG_CLASS);

  public static final Id RULES_CACHE = new Id(Domain.CT,"rulesCache");
  /**
   * Context attribute that, when set, holds a time zone id string; it is applied to the context
   * before every evaluation.
   */
  private static final Id TZID = new Id(Domain.CT,"tzid");

  /**
   * Defaults for the eval overloads that don't take these flags: timing is measured and the result
   * is externalized for the session.
   */
  private static final boolean DEFAULT_MEASURE = true;
  private static final boolean DEFAULT_EXTERNAL_RESULT = true;

  private static final Id ID_VALUE = new Id("value");

  /**
   * Root of the parsed expression; null only when the tree constructor is given null.
   */
  final Tree parseTree;

  /**
   * Cache set by the most recent CACHE construct during parsing; each such construct replaces it.
   */
  private RulesCache rulesCache;

  /**
   * Remaining tokens of the expression. Every parse method reads and removes from the front, so
   * after parsing this holds whatever was not consumed.
   */
  private TokenCollection tokens;
  /**
   * Copied from the lexer before parsing starts. It gates the assignment-template form and the
   * actor-domain check during evaluation.
   */
  private boolean epexEnabled;

  /**
   * Never null, because the constructors substitute a default environment. It supplies rule
   * lookup, object-reference factories, configuration and monitors.
   */
  private final ExpressionEnvironment expressionEnvironment;

  /**
   * Number of times a rule that is still pending is retried.
   */
  private final int pendingRuleRetryLimit;
  /**
   * Time to wait for a pending rule to be resolved.
   */
  private final long pendingRuleTimeout;
  /**
   * Time unit for {@link Parse#pendingRuleTimeout}.
   */
  private final TimeUnit pendingRuleTimeoutUnit;

  /**
   * Read-only views of the builders' sets, assigned after parsing so callers cannot change them;
   * empty when a tree was passed in instead of parsed.
   */
  private final Set<Id> dataDependencies;
  private final Set<Rule> ruleDependencies;
  private final Set<Id> ruleIdDependencies;

  /**
   * Every Id referenced as a bare variable, through a hash reference, or as a rule used by
   * reference. getIds returns this live set, so callers see it and can change it.
   */
  Set<Id> use = new HashSet<>();

  private static final boolean DEFAULT_DESIGN_TIME = false;
  /**
   * Design-time flag from the lexer. It changes how leading '=' tokens, and comments before
   * closing braces and parentheses, are attached to nodes.
   */
  private final boolean design;

  /**
   * Computed once from the tree so isLiteral() does not walk the tree again.
   */
  private final boolean isLiteral;

  /**
   * Passed to every literal-object-reference factory call and flushed with recordProductMetrics at
   * the end of each parse.
   */
  private LiteralObjectReferenceCounter counter;

  /**
   * The javax.script engine whose compile made this parse; null when made another way.
   */
  private ScriptEngine scriptEngine;

  /**
   * Mutable collectors filled while parsing. They are kept separate so the public fields can be
   * final views created after parsing.
   */
  private static final class Builders {
    private final Set<Id> dataDependencies = new HashSet<Id>();
    private final Set<Rule> ruleDependencies = new HashSet<Rule>();
    private final Set<Id> ruleIdDependencies = new HashSet<Id>();
  }

  private final Builders builders = new Builders();

  /**
   * Delegates with a null environment, which the next constructor replaces with a default one.
   */
  protected Parse(Lex lex) throws ScriptException {
    this(lex, null);
  }

  /**
   * The main parsing constructor. The environment must be set first because configuration and
   * monitors are read from it. The design flag must be set before parse() because list and
   * argument parsing consult it.
   */
  protected Parse(Lex lex, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    counter = new LiteralObjectReferenceCounter();
    this.expressionEnvironment = expressionEnvironment != null ?
        expressionEnvironment :
        new DefaultExpressionEnvironment();

    // Limits on waiting for pending rules. They are read once here and used when a hash reference
    // names a rule that is still being resolved.
    PortableSailConfiguration sailConfiguration = this.expressionEnvironment.getSettingsProvider().getSailConfiguration();
    pendingRuleRetryLimit = sailConfiguration.getPendingRuleRetryLimit();
    pendingRuleTimeout = sailConfiguration.getPendingRuleTimeout();
    pendingRuleTimeoutUnit = sailConfiguration.getPendingRuleTimeoutUnit();

    // Times the whole parse; ending it in finally records the time even when parsing throws.
    Measurement measurement = this.expressionEnvironment
        .getPerformanceMonitors()
        .getParsePerformanceMonitor()
        .begin();
    try {
      design = lex.isDesign();
      parseTree = parse(lex);

      // Created only after parse() returns, because parse() is what fills the builders.
      dataDependencies = Collections.unmodifiableSet(builders.dataDependencies);
      ruleDependencies = Collections.unmodifiableSet(builders.ruleDependencies);
      ruleIdDependencies = Collections.unmodifiableSet(builders.ruleIdDependencies);

      isLiteral = parseTree.isLiteral();
    } finally {
      measurement.end();
    }
  }

  /**
   * The string constructors lex the script first, with design time off unless a flag is passed,
   * and then parse the resulting tokens.
   */
  protected Parse(String script, Set<Id> definedIds) throws ScriptException {
    this(Lexer.lex(script, DEFAULT_DESIGN_TIME, definedIds));
  }

  protected Parse(String script, Set<Id> definedIds, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    this(Lexer.lex(script, DEFAULT_DESIGN_TIME, definedIds, expressionEnvironment), expressionEnvironment);
  }

  protected Parse(String script) throws ScriptException {
    this(script, DEFAULT_DESIGN_TIME);
  }

  /**
   * Records the engine after parsing, so getEngine and the no-argument eval use the engine's
   * context.
   */
  protected Parse(ScriptEngine scriptEngine, String script) throws ScriptException {
    this(script);
    this.scriptEngine = scriptEngine;
  }

  protected Parse(String script, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    this(script, false, expressionEnvironment);
  }

  protected Parse(String script, boolean designTime) throws ScriptException {
    this(Lexer.lex(script, designTime));
  }

  protected Parse(String script, boolean designTime, ExpressionEnvironment expressionEnvironment) throws ScriptException {
    this(Lexer.lex(script, designTime, expressionEnvironment), expressionEnvironment);
  }

  protected Parse(Tree parseTree) {
    this(parseTree, null);
  }

  /**
   * Wraps an already built tree without parsing. Design is off, no ids or dependencies are
   * collected, and tokens stays null, so getUnparsedTokens returns null.
   */
  protected Parse(Tree parseTree, ExpressionEnvironment expressionEnvironment) {
    this.parseTree = parseTree;

    this.expressionEnvironment = expressionEnvironment != null ?
        expressionEnvironment :
        new DefaultExpressionEnvironment();

    PortableSailConfiguration sailConfiguration = this.expressionEnvironment.getSettingsProvider().getSailConfiguration();
    pendingRuleRetryLimit = sailConfiguration.getPendingRuleRetryLimit();
    pendingRuleTimeout = sailConfiguration.getPendingRuleTimeout();
    pendingRuleTimeoutUnit = sailConfiguration.getPendingRuleTimeoutUnit();

    design = DEFAULT_DESIGN_TIME;

    // A null tree gives empty dependency sets and isLiteral false. Otherwise the sets are views of
    // builders that were never filled.
    if (parseTree != null) {
      dataDependencies = Collections.unmodifiableSet(builders.dataDependencies);
      ruleDependencies = Collections.unmodifiableSet(builders.ruleDependencies);
      ruleIdDependencies = Collections.unmodifiableSet(builders.ruleIdDependencies);

      isLiteral = parseTree.isLiteral();
    } else {
      dataDependencies = Collections.emptySet();
      ruleDependencies = Collections.emptySet();
      ruleIdDependencies = Collections.emptySet();

      isLiteral = false;
    }
  }

  public Tree getParseTree() {
    return parseTree;
  }

  /**
   * Returns the live set, not a copy.
   */
  public Set<Id> getIds() {
    return use;
  }

  public Set<Id> getDataDependencies() {
    return dataDependencies;
  }

  public Set<Rule> getRuleDependencies() {
    return ruleDependencies;
  }

  public Set<Id> getRuleIdDependencies() {
    return ruleIdDependencies;
  }

  /**
   * Tokens left over after parsing, or null for a Parse built from a tree.
   */
  public TokenCollection getUnparsedTokens() {
    return tokens;
  }

  public final boolean isLiteral() {
    return isLiteral;
  }

  /**
   * A parse compiled by a javax.script engine evaluates in the engine's context, as
   * CompiledScript.eval() does; one made another way has no engine and gets a new top context.
   */
  public Value eval() {
    return scriptEngine != null ? eval(scriptEngine.getContext()) : eval(AppianScriptContextBuilder.init().buildTop());
  }

  /**
   * Evaluates through javax.script: the bindings of every scope of the given context are made
   * available to the expression in a new top context.
   */
  @Override
  public Value eval(ScriptContext context) {
    // Copies the bindings of every scope of the given context into a new top context; the name
    // labels that context for diagnostics.
    AppianScriptContext appianScriptContext = AppianScriptContextBuilder.init().wrap(context).buildTop();
    appianScriptContext.setName("Parse default AppianScriptContext");
    return eval(appianScriptContext, DEFAULT_MEASURE, DEFAULT_EXTERNAL_RESULT);
  }

  @Override
  public ScriptEngine getEngine() {
    return scriptEngine;
  }

  /**
   * Evaluates with timing and externalization both on.
   */
  public <T> Value<T> eval(AppianScriptContext context) {
    return eval(context, DEFAULT_MEASURE, DEFAULT_EXTERNAL_RESULT);
  }

  public <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context) {
    return eval(evalPath, context, DEFAULT_MEASURE, DEFAULT_EXTERNAL_RESULT);
  }

  /**
   * @param context                 the context
   * @param measure                 should we measure
   * @param evaluationResultHandler handler for the evaluation results
   * @param <T>                     return type
   * @return the value.
   */
  public <T> Value<T> eval(
      AppianScriptContext context,
      boolean measure,
      EvaluationResultHandler evaluationResultHandler) {
    // Wraps the handler in a fresh EvalPath; the result is still externalized.
    return eval(EvalPath.init(evaluationResultHandler), context, measure, DEFAULT_EXTERNAL_RESULT);
  }

  public <T> Value<T> eval(AppianScriptContext context, boolean measure) {
    return eval(context, measure, DEFAULT_EXTERNAL_RESULT);
  }

  /**
   * @param context            the context
   * @param measure            should we measure
   * @param externalizeResult  should we externalize the result for the context's session. The other overloads pass true.
   * @param <T>                return type
   * @return the value.
   */
  public <T> Value<T> eval(AppianScriptContext context, boolean measure, boolean externalizeResult) {
    return eval(EvalPath.init(), context, measure, externalizeResult);
  }

  /**
   * Brackets the evaluation with FeatureContext begin and end calls. The end call runs in finally,
   * so the pair stays balanced when evaluation throws.
   */
  public <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context, boolean measure, boolean externalizeResult) {
    FeatureContext.beginMethod(LOG_CLASS, "eval");
    try {
      return evalInner(evalPath, context, measure, externalizeResult);
    } finally {
      FeatureContext.endMethod();
    }
  }

  /**
   * Evaluates the tree and returns its dereferenced value. A top-level assignment x := expr is
   * split: expr is evaluated, then the value is assigned to x under the context's default domain,
   * using the operator and any dereferenced indices. Checked script exceptions are rethrown
   * unchecked.
   */
  private <T> Value<T> evalInner(EvalPath evalPath, AppianScriptContext context, boolean measure, boolean externalizeResult) {
    // A null context is replaced by a new top context so evaluation can still proceed.
    if (context == null) {
      // create a default context and use the top AppianScriptContext for this evaluation
      context = AppianScriptContextBuilder.init().buildTop();
      context.setName("Parse default AppianScriptContext replacing null");
    }

    // Cleared on every normal or caught path, so the finally block logs only when an Error or
    // other throwable escapes both catch clauses.
    boolean log = LOG.isDebugEnabled();
    try {
      // Local copy, because an assignment swaps in its right-hand side without changing the field.
      Tree parseTree = this.parseTree;

      Value value = null;
      AssignOperator assign = null;

      // Apply a time zone override stored in the context, if there is one.
      try {
        final Value tzid = context.getAttributeOrNull(TZID);
        if (tzid != null) {
          // The attribute value is cast to String. A failed cast or an unknown time zone is
          // swallowed by the catch below, and evaluation continues with the context's own zone.
          final String overrideTzid = (String) tzid.getValue();
          context.setTimeZone(overrideTzid);
        }
      } catch (final Exception ignored) {
        // Don't really care if this fails or not.
      }

      // handle a potential assignment
      if (parseTree instanceof AssignOperator) {
        assign = (AssignOperator) parseTree;
        Id assignVariable = assign.getVariable();
        // With epexEnabled, an assignment to an actor-domain variable is not split; the whole
        // AssignOperator is evaluated as the tree.
        if (epexEnabled && assignVariable != null && assignVariable.getDomain() != null && assignVariable.getDomain().isActor()) {
          assign = null;
        } else {
          parseTree = assign.getAssignment();
        }
      }

      // Created only when measure is true; the finally below ends it only in that case.
      Measurement measurement =
          measure ?
              context.getExpressionEnvironment().getPerformanceMonitors().getParsePerformanceMonitor().begin("eval") :
              null;

      boolean success = false;
      try {
        value = parseTree.eval(evalPath, context);
        // A null result becomes a typed null value so later steps can call methods on it. A real
        // result is dereferenced so callers get the value rather than a reference.
        if (value == null) {// Tree eval returned null
          value = Type.NULL.valueOf(null);
        } else {//Tree eval returned actual value
          value = value.dereference();
        }
        success = true;
      } finally {
        if (measurement != null) {
          measurement.end();
        }
        if (log) {
          if (success) {
            LOG.debug(toString() + " => " + value);
          } else {
            LOG.debug(toString() + " =>" + "(EXCEPTION)");
          }
        }
      }

      // Done before the assignment, so the assigned value is the externalized one.
      if (externalizeResult) {
        value = value.external(context.getSession());
      }

      // handle the return value in an assignment by applying the assigning operation
      if (assign != null) {
        // Index expressions, as in x[i] := v, are evaluated after the right side with the same
        // path and context, then each one is dereferenced.
        Value[] indices = assign.getIndices(evalPath, context);
        if (indices != null) {
          for (int i = 0; i < indices.length; i++) {
            indices[i] = indices[i].dereference();
          }
        }

        // The assigned value becomes the return value: for x := 1 the result comes from
        // value.assign, not the plain 1.
        value = value.assign(context.applyDefaultDomain(assign.getVariable()), assign.getOperator(), indices);
      }

      log = false;
      return value;

    } catch (ScriptException e) {
      if (log) {
        LOG.debug("Could not evaluate expression parse tree: " + this.parseTree, e);
      }
      log = false;
      throw new UncheckedScriptException(e);
    } catch (RuntimeException e) {
      if (log) {
        LOG.debug("Could not evaluate expression parse tree: " + this.parseTree, e);
      }
      log = false;
      throw e;
    } finally {
      if (log) {
        LOG.debug("Could not evaluate expression parse tree: " + this.parseTree);
      }
    }
  }

  /**
   * Must run before parse(String), because it installs the token list and epexEnabled that every
   * parse method reads.
   */
  Tree parse(Lex lex) throws ScriptException {
    tokens = lex.getTokens();
    epexEnabled = lex.isEPExEnabled();
    return parse(lex.getDescription());
  }

  /**
   * Parses the installed tokens into one tree. No tokens gives an empty string literal, and a lone
   * '=' gives an empty string literal that keeps the '=' token. Otherwise a leading '=' is
   * removed, the rest is parsed, and the '=' is prepended back so the tree keeps its text.
   */
  Tree parse(String description) throws ScriptException {
    boolean log = true;
    Tree tree;
    try {
      if (tokens.size() == 0) {
        tree = new Literal(new TokenText("", StringWrapper.EMPTY), Type.STRING.valueOf(""));
      } else if (tokens.size() == 1 && tokens.getFirst().getToken() == Token.EQ) {
        tree = new Literal(tokens.removeFirst(), Type.STRING.valueOf(""));
      } else {
        TokenText initialToken = tokens.getFirst();
        boolean initialEq = initialToken.getToken() == Token.EQ;
        if (initialEq) {
          tokens.removeFirst();
        }

        tree = root_expression();

        if (initialEq) {
          // If the expression begins with an Eq, remember this.
          tree.prependBeginning(initialToken);
        }
      }
      // The binary operator methods stop when fewer than two tokens remain, so a trailing
      // operator is left unconsumed; it is reported here as a missing expression.
      if(tokens != null && tokens.size() == 1){
        TokenText tokenText = tokens.getFirst();
        Object token = tokenText.getToken();
        if (token instanceof Token) {
          throw new ParseException("The Expression is missing");
        }
      }
      log = false;
      return tree;
    } catch (ScriptException | RuntimeException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Could not parse expression: " + description, e);
      }
      log = false;
      throw e;
    } finally {
      // Still true here only if a throwable other than ScriptException or RuntimeException
      // escaped.
      if (log && LOG.isDebugEnabled()) {
        LOG.debug("Could not parse expression: " + description);
      }
      // Runs after every parse, successful or not, so reference counts gathered during this parse
      // are always recorded.
      counter.recordProductMetrics();
    }
  }


  /*
   * Left Shift operator (<<), builds a save chain
   */
  private Tree leftShift(TokenText source, Tree left, Tree tree) {
    // Builds one SaveOperator from a << b. Chains flatten: a << b << c is parsed as (a << b) << c,
    // yet becomes one SaveOperator with body [a, b, c] rather than nested operators.
    List<Tree> saveChain = new ArrayList<Tree>();

    populateSaveChain(saveChain, left);

    // If left has a dangling prepended token, append it to the last
    // element of the save chain.
    if (source.getPrepended() != null) {
      saveChain.get(saveChain.size() - 1).appendEnding(source.getPrepended());
      source.resetPrepended();
    }

    populateSaveChain(saveChain, tree);

    Tree[] body = saveChain.toArray(new Tree[0]);

    return new SaveOperator(source, body);
  }

  /**
   * Adds the body elements of a node that is already a SaveOperator, otherwise the node itself.
   * This flattens chains on both sides, including a parenthesized (b << c) on the right.
   */
  protected void populateSaveChain(List<Tree> saveChain, Tree node) {
    if (node instanceof SaveOperator) {
      // The chain was already built with left shift
      Tree[] body = node.getBody();
      Collections.addAll(saveChain, body);
    } else {
      saveChain.add(node);
    }
  }

  /**
   * Turns a run of dot segments after left into string literal indices and hands them to select,
   * so x.a.b becomes a Select of x with indices "a" and "b". When no dot segment follows, parsing
   * continues with optional_index. The source token, if any, is prepended to the first index only.
   */
  private Tree dot(TokenText source, Tree left, TokenCollection tokens) throws ScriptException {

    // build up the index set
    List<Tree> treeIndices = new ArrayList<Tree>();
    while (tokens.size() > 0) {
      TokenText tokenText = tokens.getFirst();
      Object token = tokenText.getToken();
      if (!(token instanceof Id)) {
        break;
      }
      Id id = (Id) token;
      if (!id.isDot()) {
        break;
      }
      // Only default-domain ids may follow a dot; an id that carries a domain is rejected at its
      // own token.
      if (!id.isDefaultDomain()) {
        String message = "Dot (.) was used to index (" + id + ") but domains cannot be used on the righthand side of the dot operator";
        throw new ParseException(message).inTokenText(tokenText);
      }
      tokens.removeFirst();

      // Otherwise, produce a constant index Tree.
      Tree treeIndex = newTreeIndex(tokenText, id);
      // Append the expression to immediately preceding whitespace comments
      if (source != null) {
        treeIndex.prependBeginning(source);
        source = null;
      }
      treeIndices.add(treeIndex);
    }

    int treeIndicesSize = treeIndices.size();
    if (treeIndicesSize > 0) {
      Tree[] indices = new Tree[treeIndicesSize];
      indices = treeIndices.toArray(indices);
      return select(left, indices); // we treat this exactly like an index
    } else {
      return optional_index(left); // recursively parse for indexing chains
    }
  }

  /**
   * The index is a string literal holding the id's original key.
   */
  private Tree newTreeIndex(TokenText tokenText, Id id) {
    return new Literal(tokenText, Type.STRING.valueOf(id.getOriginalKey()));
  }

  /**
   * Top of the precedence chain: equality and every tighter level are parsed first, then any
   * assignment operators.
   */
  private Tree root_expression() throws ScriptException {
    Tree tree = equality_expression();
    tree = assignment_expressiona(tree);
    return tree;
  }

  /**
   * Handles assignment operators after a left expression. Chains group to the left: a := b := c
   * becomes an AssignOperator whose target is the AssignOperator for a := b and whose value is c.
   * An operator needs at least two tokens, itself and something after it.
   */
  private Tree assignment_expressiona(Tree tree) throws ScriptException {
    if (2 > tokens.size()) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token && ((Token) op).isAssignment()) {// Assignment operator
      Token token = (Token) op;
      tokens.removeFirst();

      // With epexEnabled, a function call followed by an assignment operator and '{' is an
      // assignment template, whose right side must be a braced statement list.
      if (epexEnabled && tree instanceof FunctionCall && Token.OPEN_BRACE.equals(tokens.peekFirst().getToken())) {
        tree = assignment_template((FunctionCall) tree, tokenText, token);
      } else {
        tree = new AssignOperator(tokenText, token, epexEnabled, tree, equality_expression());
        tree = assignment_expressiona(tree);
      }
    }
    return tree;
  }

  /**
   * Builds the AssignOperator for a function template. The call's domain must be an actor, and the
   * braced right side must be a StatementList or a ListAtIndices of at most one element. That
   * small ListAtIndices is converted into a StatementList. Further assignment operators then chain
   * as in assignment_expressiona.
   */
  private Tree assignment_template(Tree tree, TokenText tokenText, Token token) throws ScriptException {
    // if the function call does not have an actor associated with it, this is an error
    if (!tree.getId().getDomain().isActor()) {
      throw new ParseException("Cannot assign function template for [" + tree.getId().getDomain() + "]").inTokenText(tokenText);
    }

    /*
     * A braced list holding a single statement without a semicolon parses as a ListAtIndices rather than a
     * StatementList; that case is converted to a StatementList below.
     */
    Tree statementListAtIndicesTree = statementListLiteral();
    if (statementListAtIndicesTree instanceof StatementList) {
      // multi,zero,or-one statement are fine
      tree = new AssignOperator(tokenText, token, epexEnabled, tree, statementListAtIndicesTree);
      tree = assignment_expressiona(tree);
    } else if (statementListAtIndicesTree instanceof ListAtIndices && statementListAtIndicesTree.getBody().length <= 1) {
      // single-statement list parsed as a ListAtIndices
      ListAtIndices shortStatementListTree = (ListAtIndices) statementListAtIndicesTree;
      StatementList statementList = new StatementList(shortStatementListTree);
      AssignOperator assignment = new AssignOperator(tokenText, token, epexEnabled, tree, statementList);
      tree = assignment_expressiona(assignment);
    } else {
      // Invalid
      Id id = tree.getId();
      throw new ParseException(
          "Assignment to " + id + " must be a statement list, statements separated by semicolons (;) in a braced ({}) list, but received ["
              + statementListAtIndicesTree.getClass().getSimpleName() + "].").inTokenText(tokenText);
    }
    return tree;
  }

  public boolean isEPExEnabled() {
    return epexEnabled;
  }

  /**
   * Equality level: '=' builds Eq, while NE and NEQ build Ne. Each groups to the left, so a = b =
   * c becomes Eq(Eq(a, b), c).
   */
  private Tree equality_expression() throws ScriptException {
    Tree tree = greater_expression();
    return equality_expressiona(tree);
  }

  private Tree equality_expressiona(Tree tree) throws ScriptException {
    // A binary operator needs itself plus at least one operand token; with fewer than two tokens
    // left, this level returns what it has.
    if (2 > tokens.size()) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      switch ((Token) op) {
        case EQ:
          tokens.removeFirst();
          return equality_expressiona(new Eq(tokenText, tree, greater_expression()));
        case NE:
        case NEQ:
          tokens.removeFirst();
          return equality_expressiona(new Ne(tokenText, tree, greater_expression()));
      }
    }
    return tree;
  }

  private Tree greater_expression() throws ScriptException {
    Tree tree = lesser_expression();
    return greater_expressiona(tree);
  }

  /**
   * The right operand is parsed at this same greater level, so a > b > c groups as Gt(a, Gt(b,
   * c)). GE and EG both build Ge.
   */
  private Tree greater_expressiona(Tree tree) throws ScriptException {
    if (2 > tokens.size()) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      switch ((Token) op) {
        case GT:
          tokens.removeFirst();
          return greater_expressiona(new Gt(tokenText, tree, greater_expression()));
        case GE: // Fall thru
        case EG:
          tokens.removeFirst();
          return greater_expressiona(new Ge(tokenText, tree, greater_expression()));
      }
    }
    return tree;
  }

  private Tree lesser_expression() throws ScriptException {
    Tree tree = concat_expression();
    return lesser_expressiona(tree);
  }

  /**
   * The right operand of a less-than is parsed at the greater level, so a < b > c becomes Lt(a,
   * Gt(b, c)). LE and EL both build Le.
   */
  private Tree lesser_expressiona(Tree tree) throws ScriptException {
    if (2 > tokens.size()) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      switch ((Token) op) {
        case LT:
          tokens.removeFirst();
          return lesser_expressiona(new Lt(tokenText, tree, greater_expression()));
        case LE: // Fall thru
        case EL:
          tokens.removeFirst();
          return lesser_expressiona(new Le(tokenText, tree, greater_expression()));
      }
    }
    return tree;
  }

  private Tree concat_expression() throws ScriptException {
    Tree tree = add_expression();
    return concat_expressiona(tree);
  }

  /**
   * '&' concatenates and '<<' builds a save chain. Both group to the left and take an additive
   * right operand, so "a" & 1 + 2 concatenates "a" with the sum.
   */
  private Tree concat_expressiona(Tree tree) throws ScriptException {
    if (2 > tokens.size()) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      switch ((Token) op) {
        case AMPERSAND:
          tokens.removeFirst();
          return concat_expressiona(new Cat(tokenText, tree, add_expression()));

        case LSHIFT:
          tokens.removeFirst();
          return concat_expressiona(leftShift(tokenText, tree, add_expression()));
      }
    }
    return tree;
  }


  private Tree add_expression() throws ScriptException {
    Tree tree = mul_expression();
    return add_expressiona(tree);
  }

  /**
   * '+', '-' and the range operator share one level and group to the left: 10 - 3 - 2 is
   * Sub(Sub(10, 3), 2), which gives 5.
   */
  private Tree add_expressiona(Tree tree) throws ScriptException {
    if (2 > tokens.size()) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      switch ((Token) op) {
        case PLUS:
          tokens.removeFirst();
          return add_expressiona(new Add(tokenText, tree, mul_expression()));
        case MINUS:
          tokens.removeFirst();
          return add_expressiona(new Sub(tokenText, tree, mul_expression()));
        case RANGE:
          tokens.removeFirst();
          return add_expressiona(new Range(tokenText, tree, mul_expression()));
      }
    }
    return tree;
  }

  private Tree mul_expression() throws ScriptException {
    Tree tree = power_expression();
    return mul_expressiona(tree);
  }

  /**
   * '*' and '/' group to the left over power expressions, so 8 / 2 * 4 is Mul(Div(8, 2), 4).
   */
  private Tree mul_expressiona(Tree tree) throws ScriptException {
    if (2 > tokens.size()) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      switch ((Token) op) {
        case MULTIPLY:
          tokens.removeFirst();
          Tree treeMultiply = power_expression();
          return mul_expressiona(new Mul(tokenText, tree, treeMultiply));
        case DIVIDE:
          tokens.removeFirst();
          Tree treeDivide = null;
          // Errors raised while parsing the divisor, or the rest of the chain in the recursive
          // call, are given a span. An error that already has a span is rethrown unchanged.
          // Otherwise the span runs from the start of the left operand to the end of the divisor
          // once that was parsed, and else covers just the left operand. Other exceptions are
          // wrapped in a ParseException with the same span.
          try {
            treeDivide = power_expression();
            return mul_expressiona(new Div(tokenText, tree, treeDivide));
          } catch (ExpressionRuntimeException e) {
            if (e.hasSpan()) {
              throw e;
            } else {
              ExpressionRuntimeException.Span span = tree.getSpan();
              if (treeDivide != null) {
                span = new ExpressionRuntimeException.Span(tree.getSpanLine(), tree.getSpanBegin(), treeDivide.getSpan().getEndIndex());
              }
              throw e.inSpan(span);
            }
          } catch (Exception e) {
            ParseException parseException = new ParseException(e);
            ExpressionRuntimeException.Span span = tree.getSpan();
            if (treeDivide != null) {
              span = new ExpressionRuntimeException.Span(tree.getSpanLine(), tree.getSpanBegin(), treeDivide.getSpan().getEndIndex());
            }
            throw parseException.inSpan(span);
          }
      }
    }
    return tree;
  }

  private Tree power_expression() throws ScriptException {
    Tree tree = negate_expression();
    return power_expressiona(tree);
  }

  /**
   * '^' groups to the left over negation, so 2 ^ 3 ^ 2 is Pow(Pow(2, 3), 2). A DOT token, or an id
   * the lexer flagged as a dot, starts dot indexing of the current tree.
   */
  private Tree power_expressiona(Tree tree) throws ScriptException {
    if (2 > tokens.size()) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      switch ((Token) op) {
        case POWER:
          tokens.removeFirst();
          return power_expressiona(new Pow(tokenText, tree, negate_expression()));
        case DOT:
          tokens.removeFirst();
          return dot(tokenText, tree, tokens);
      }
    } else if (op instanceof Id && ((Id) op).isDot()) {
      return dot(tokenText, tree, tokens);
    }
    return tree;
  }

  /**
   * Unary level. A leading '&' or '*' is rejected because those operators need a left operand.
   * Unary '+' only attaches its token to the operand. Unary '-' folds into numeric literals and
   * otherwise builds Neg.
   */
  private Tree negate_expression() throws ScriptException {
    if (1 > tokens.size()) {
      return percent_expression();
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      switch ((Token) op) {
        case AMPERSAND:
          throw new ParseException("The string concatenation operator (&) must be used between two values").inTokenText(tokenText);
        case PLUS:
          tokens.removeFirst();
          Tree tree = percent_expression();
          tree.prependBeginning(tokenText);
          return tree;
        case MINUS:
          // The operand is a primary expression, which already absorbs postfix indexing and '%'.
          // So -5 becomes a negated integer literal, while -5% becomes Neg of Pct(5), because the
          // Pct node is not a Literal.
          TokenText minusToken = tokens.removeFirst();

          // Numeric literals are negated directly instead of being wrapped in a Neg op
          tree = primary_expression();
          if (tree instanceof Literal) {
            // pre-execute negation for simple numeric literal values
            Type literalTreeType = ((Literal) tree).getValue().getType();
            if (Type.INTEGER.equals(literalTreeType) ||
                Type.DOUBLE.equals(literalTreeType) ||
                Type.BIG_RATIONAL.equals(literalTreeType)) {
              return ((Literal) tree).negate(minusToken);
            }
          }
          return new Neg(tokenText, tree);
        case MULTIPLY:
          throw new ParseException("The multiplication operator (*) must be used between two values").inTokenText(tokenText);
      }
    }
    return percent_expression();
  }

  /**
   * Applies a postfix '%' to the primary expression. Most primary forms already pass through
   * optional_index, which consumes '%' itself, so this catches forms returned without it, such as
   * '_' and lambdas.
   */
  private Tree percent_expression() throws ScriptException {
    Tree tree = primary_expression();
    if (1 > tokens.size()) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      Token token = (Token) op;
      if (token == Token.PERCENT) {
        tokens.removeFirst();
        return new Pct(tokenText, tree);
      }
    }
    return tree;
  }

  /**
   * Reads one or more consecutive annotations, each with an optional parenthesized parameter list,
   * into a set. A parameter is either key := expr or a bare expr stored under "value". Each expr
   * is evaluated at once in a constant-only context, so parameters must be computable at parse
   * time. Repeating an annotation in one group throws IllegalArgumentException.
   */
  private AnnotationList annotations() throws ScriptException {
    Set<Annotation> annotationsList = new HashSet<Annotation>();

    // this method is only called when the current token is an annotation
    annotationLoop:
    do {

      Annotation nextAnnotation = (Annotation) tokens.removeFirst().getToken();
      if (!annotationsList.add(nextAnnotation)) {
        throw new IllegalArgumentException("Attempt to add [" + nextAnnotation.getKey() + "] multiple times to same list of annotations ["
            + annotationsList + "]");
      }

      // if the next token is an open parentheses, we need to process the parameters
      if (tokens.size() > 0 && tokens.peekFirst().getToken() == Token.OPEN_PAREN) {
        tokens.removeFirst();
        TokenText commaOrCloseParen;
        do {
          // each parameter is either [Id := root_expression] or simply root_expression.
          // Note: `value` is the key used for a single unkeyed value. For instance @key(foo) would be @key(value:=foo)
          Object currToken = tokens.peekFirst().getToken();
          Id keyId;
          // A key needs an Id followed by ':=' and then a value token. An immediate ')' is also
          // taken here so that empty parentheses are consumed.
          if ((currToken instanceof Id && tokens.size() > 2 && tokens.get(1).getToken() == Token.ASSIGN) || currToken == Token.CLOSE_PAREN) {

            TokenText key = tokens.removeFirst();
            if (key.getToken() == Token.CLOSE_PAREN) {
              // empty parentheses is allowed, so handle and move on
              continue annotationLoop;
            }

            // if it's not a close paren, this must an id -- we should throw an exception if it is not
            if (!(key.getToken() instanceof Id)) {
              throw new ParseException("Annotation map expected key identifier, but received " + key);
            }

            keyId = (Id) key.getToken();

            // We should consume the := token as well before moving to parsing the value
            TokenText colon = tokens.removeFirst();
            if (colon.getToken() != Token.ASSIGN) {
              throw new ParseException("Annotation map expected key identifier followed by assignment ':', but received " + colon);
            }
          } else {
            keyId = ID_VALUE;
          }

          // now that we have consumed the key value pair, it is safe to grab the value as it will be the current token
          Tree tree = root_expression();

          // now acquire the metadata value as the result of constant evaluation
          Value value = tree.eval(EvalPath.init(), annotationConstantContextBuilder.buildTop());

          // now set the tuple
          nextAnnotation.setAnnotation(keyId.toString(true), value);

          // the next token is either a comma before another parameter or the close paren
          commaOrCloseParen = tokens.removeFirst();
          // Inside a do-while, continue annotationLoop jumps to the loop condition, so after ')'
          // the outer loop goes on only if another annotation follows.
          if (commaOrCloseParen.getToken() == Token.CLOSE_PAREN) {
            continue annotationLoop;
          }
        } while (commaOrCloseParen.getToken() == Token.COMMA);

        // the token after a parameter was neither a comma nor a close paren
        throw new ParseException("Annotation map expected comma between values, or close parenthesis , but received " + commaOrCloseParen);
      }

      // continue while the next token is another annotation
    } while (tokens.size() > 0 && tokens.peekFirst().getToken() instanceof Annotation);

    return AnnotationList.valueOf(annotationsList);
  }

  /**
   * Builds the error for an unclosed parenthesized expression, placed at the token found instead.
   */
  private static ParseException missingRightParen(Object value, TokenText tokenTextCloseParenOrComma) {
    return new ParseException("Missing right parenthesis in expression, found " + value).inTokenText(tokenTextCloseParenOrComma);
  }

  /**
   * Parses one operand after any annotations. The operand is a literal, a construct led by '=',
   * '(', '{', cache, '#' or '_', or an id, and each is extended by optional_index where the
   * construct allows. Variables and function calls receive the annotations; several other branches
   * call exceptionIfPresent on them.
   */
  private Tree primary_expression() throws ScriptException {
    if (tokens.size() == 0) {
      // Running out of tokens where an operand is required throws with a span at the start of the
      // text.
      throw new ParseException("Out of tokens").inSpan(new ExpressionRuntimeException.Span(1, 0, 0));
    }

    TokenText tokenText = tokens.getFirst();
    Object value = tokenText.getToken();

    // check for and parse annotations
    AnnotationList annotations;
    if (value instanceof Annotation) {
      annotations = annotations();
      tokenText = tokens.getFirst();
      value = tokenText.getToken();
    } else {
      annotations = AnnotationList.valueOf();
    }

    Tree ret;

    if ((ret = attemptCreateLiteral(tokenText, value)) != null) {
      annotations.exceptionIfPresent();
      return ret;
    }

    if (value instanceof Token) {
      // An assignment operator in operand position means the target before it is absent.
      if (((Token) value).isAssignment()) {
        if (tokens.size() == 1) {
          throw new ParseException("The Expression and Target are missing").inTokenText(tokenText);
        } else {
          throw new ParseException("The Target is missing").inTokenText(tokenText);
        }
      }

      switch ((Token) value) {
        case EQ: // Used to mark an evaluated expression
          tokens.removeFirst();
          Tree primaryExpression = primary_expression();
          if (!design) {//Prepend Eq only if not design time. Design time eliminates leading Eq
            primaryExpression.prependBeginning(tokenText);
          } else {// Design time is allowed to have multiple leading Eq, prepend the tokens before the initial Eq
            prependTokensOnBeginning(primaryExpression, tokenText.getPrepended());
          }
          annotations.exceptionIfPresent();
          return primaryExpression;
        case OPEN_PAREN: {
          // either a parenthesized expression or a lambda that declares its arguments within parenthesis
          tokens.removeFirst();

          List<String> lambdaArguments = null; // provokes lambda parsing
          Tree tree = null;

          // the open paren token text is prepended to the first parsed expression
          TokenText open = tokenText;

          // '()' yields an empty argument list, which is accepted only as a lambda header.
          if (tokens.size() > 0 && tokens.getFirst().getToken() == Token.CLOSE_PAREN) {
            lambdaArguments = new ArrayList<String>();
            tokens.removeFirst();
          } else {

            TokenText tokenTextCloseParenOrComma;
            // Collects comma- or semicolon-separated Variables as possible lambda arguments.
            // Collection stops at the first expression that is not a Variable, as in (1 + 2).
            while (true) {

              // for a lambda, each expression parsed here is a single Variable
              tree = root_expression();

              if (open != null) {
                tree.prependBeginning(open);
                open = null;
              }

              // make sure we have more
              if (tokens.size() == 0) {
                throw new ParseException("Parenthesized expression not closed (expression ends before finding right parenthesis).").inTokenText(tokenText);
              }

              tokenTextCloseParenOrComma = tokens.getFirst();
              value = tokenTextCloseParenOrComma.getToken();

              // only a single variable can start a lambda declaration; anything else ends the argument collection
              if (!(tree instanceof Variable)) {
                break;
              }

              Id id = ((Variable) tree).getId();

              if (lambdaArguments == null) {
                lambdaArguments = new ArrayList<String>();
              }
              lambdaArguments.add(id.getKey());

              // Commas and semicolons both separate lambda arguments, and the separator token is
              // kept as trailing text of that argument.
              if (value == Token.COMMA || value == Token.SEMICOLON) {
                tree.appendEnding(tokenTextCloseParenOrComma);
                tokens.removeFirst();
                continue;
              }
              break;
            }

            // Allows one trailing ',' or ';' directly before ')'; any other token here is reported
            // as a missing right parenthesis.
            if (value != Token.CLOSE_PAREN) {
              if (value == Token.COMMA || value == Token.SEMICOLON) {
                // we have an extraneous comma which is ok so stash it, consume it then check for the closing paren
                tree.appendEnding(tokenTextCloseParenOrComma);
                tokens.removeFirst();

                if (tokens.size() <= 0 || tokens.getFirst().getToken() != Token.CLOSE_PAREN) {
                  throw missingRightParen(value, tokenTextCloseParenOrComma);
                }

                tokenTextCloseParenOrComma = tokens.getFirst();
                value = tokenTextCloseParenOrComma.getToken();
                if (value != Token.CLOSE_PAREN) {
                  throw missingRightParen(value, tokenTextCloseParenOrComma);
                }
              } else {
                // this is a failure, the given token does not make any sense here
                throw missingRightParen(value, tokenTextCloseParenOrComma);
              }
            }

            tree.appendEnding(tokenTextCloseParenOrComma);
            tokens.removeFirst();
          }

          // a following lambda operator makes this a lambda; otherwise it is a parenthesized expression
          if (tokens.size() > 0 && tokens.getFirst().getToken() == Token.LAMBDA) {
            tokens.removeFirst();
            if (lambdaArguments == null) {
              throw new ParseException("Lambda arguments must be variable names").inTokenText(tokenText);
            }
            // Duplicate names, as in (a, a) -> a, are rejected only when lambda syntax is enabled.
            Set<String> checkForDuplicates = new HashSet<String>(lambdaArguments);
            if (checkForDuplicates.size() != lambdaArguments.size()) {
              if (Lambda.isLamdaSyntaxEnabled()) {
                throw new ParseException("Lambda arguments contain duplicate argument names").inTokenText(tokenText);
              }
            }
            tree = root_expression(); // ok, recursion for right associative parsing
          } else if (lambdaArguments != null && lambdaArguments.size() != 1 || tree == null) {
            if (Lambda.isLamdaSyntaxEnabled()) {
              throw new ParseException("Lambda arguments not followed by ->").inTokenText(tokenText);
            }
            throw new ParseException("Unexpected empty parentheses").inTokenText(tokenText);
          } else {
            // parenthesized expression, parse any index chain
            return optional_index(tree);
          }

          // A lambda has no name in the source, so it gets a generated id, used both as its token
          // text and as its node id.
          Id lambdaId = Lambda.generateId();
          annotations.exceptionIfPresent();
          return new Lambda(new TokenText(lambdaId, lambdaId.toString()), lambdaId, tree, lambdaArguments);

        }
        // A braced list literal, which may itself be indexed, as in {10, 20}[2].
        case OPEN_BRACE:
          annotations.exceptionIfPresent();
          return optional_index(listLiteral());
        // A cache token followed by one token and an expression wraps the expression in a Rules
        // node with a new RulesCache, and the cache token's text absorbs the following token. With
        // nothing after the cache token, the switch is left and the token ends in the
        // invalid-symbol error.
        case CACHE: {
          if (tokens.size() > 1) {
            tokens.removeFirst();
            TokenText ruleCacheTokenText = tokens.removeFirst();
            rulesCache = new RulesCache(ruleCacheTokenText.getToken());
            Tree tree = primary_expression();
            tokenText.append(ruleCacheTokenText);
            annotations.exceptionIfPresent();
            return new Rules(tokenText, rulesCache, tree);
          }
          break;
        }
        case HASH: { // Reference by UUID or URN

          if (tokens.size() <= 1) {// the # symbol with nothing after it.
            throw new ParseException("The # symbol is not a valid operator").inTokenText(tokenText);
          }

          // The string after '#' is resolved in this order, and the first match wins: a function
          // id, a function URN, an object URN that yields a literal object reference, then a rule
          // from the repository. The '#' token text absorbs the string token, so the node keeps
          // both.
          tokens.removeFirst();
          TokenText uuidTokenText = tokens.getFirst();

          tokens.removeFirst();
          Object uuidObject = uuidTokenText.getToken();
          if (!(uuidObject instanceof String)) {
            throw new ParseException("The # symbol is not a valid operator").inTokenText(uuidTokenText);
          }

          String uuid = (String) uuidObject;
          tokenText.append(uuidTokenText);

          // A '#' reference followed by '(' is a call; otherwise it is a variable reference,
          // recorded in use and the data dependencies.
          Id functionId = RuleUuidToFunctionIdTransformer.transform(uuid);
          if (functionId != null) {

            if (tokens.size() > 0 && Token.OPEN_PAREN == tokens.getFirst().getToken()) {
              return function(tokenText, functionId, null, tokens, annotations);
            }
            use.add(functionId);
            builders.dataDependencies.add(functionId);
            Tree tree = new Variable(tokenText, functionId, null, annotations);
            return optional_index(tree);
          }

          FunctionUrn functionUrn = FunctionUrn.parse(uuid);
          if (functionUrn != null) {
            // It's a function URN, so the "base" id is the canonical id.
            Id canonicalId = functionUrn.getCanonicalId();

            // The call uses the canonical id for lookup and carries the display id into the call
            // node.
            if (tokens.size() > 0 && Token.OPEN_PAREN == tokens.getFirst().getToken()) {
              Id displayId = functionUrn.getDisplayId();
              return optional_index(function(tokenText, canonicalId, displayId, tokens, annotations));
            }

            use.add(canonicalId);
            builders.dataDependencies.add(canonicalId);

            Tree tree = new Variable(tokenText, canonicalId, null, annotations);
            return optional_index(tree);
          }

          if (AppianUrn.isAppianUrn(uuid)) {
            // The factory may return null, in which case parsing goes on to the rule lookup below.
            LiteralObjectReference literalObjectReference = expressionEnvironment.getLiteralObjectReferenceFactory()
                .createReferenceFromStoredForm(
                    tokenText, uuid, counter);
            if (literalObjectReference != null) {

              if (!tokens.isEmpty() && Token.OPEN_PAREN == tokens.getFirst().getToken()) {
                // A reference followed by '(' is a construction; its arguments must have no
                // duplicate keywords, and it takes no annotations.
                if (literalObjectReference.allowsConstruction()) {
                  // construct an instance through the reference
                  Id literalObjectReferenceId = literalObjectReference.getId();
                  Args args = functionLiteral(literalObjectReferenceId, tokens);
                  args.errorOnDuplicateKeywords();
                  annotations.exceptionIfPresent();
                  return optional_index(literalObjectReference.buildInvocation(args));

                }
                throw new ParseException("The literal object reference of type "
                    + literalObjectReference.getClass().getSimpleName() + " does not support construction.");

              }

              return optional_index(literalObjectReference);

            }
            // If we weren't able to create an object reference proceed along the normal flow
          }
          Rule rule;
          try {
            // Waits for a rule that is still pending, up to the configured retry limit and
            // timeout. A timeout is counted as an illegal-state metric and reported as a
            // ParseException naming the uuid.
            rule = expressionEnvironment.getRuleRepository().getRuleByUuidWaitForPending(uuid, pendingRuleRetryLimit, pendingRuleTimeout,
                pendingRuleTimeoutUnit);
          } catch (TimeoutException e) {
            expressionEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.TIMEOUT_WAITING_FOR_PENDING_RULE);
            throw new ParseException("Timeout while waiting for pending rule '" + uuid + "'", e);
          }
          if (rule != null && rule.getType() != null) {
            RuleType ruleType = rule.getType();
            // Callable rule types are invoked when followed by '(' and are otherwise referenced by
            // domain and name as a variable. Constants become Constant nodes keyed by uuid, and
            // any other type is rejected.
            switch (ruleType) {

              case FREEFORM:
              case DECISION:
              case INTERFACE:
              case OUTBOUND_INTEGRATION:
              case QUERY_RULE:
                // Intentional fall through
                if (tokens.size() > 0 && Token.OPEN_PAREN == tokens.getFirst().getToken()) {
                  // The id given here names the rule, using SYS for system rules; functionLiteral
                  // uses it for the Args name and for error context.
                  Args args = functionLiteral(new Id(rule.isSystem() ? Domain.SYS : Domain.DEFAULT, rule.getOriginalName()), tokens);
                  if (ruleType.requiresKeywords()) {
                    args.errorOnRequiredKeywords();
                  }

                  args.errorOnDuplicateKeywords();

                  if (args.isMixedKeyedAndUnkeyed()) {
                    /* Don't allow unkeyed parameters mixed with keyword parameters for rule invocations */
                    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[]{rule.getName()}).inTokenText(tokenText);
                  }

                  // Only invoked rules are added to the rule dependencies; a by-reference use is
                  // recorded as a data dependency instead.
                  builders.ruleDependencies.add(rule);
                  return optional_index(new FreeformRule(tokenText, rule, args));
                } else {// use by reference
                  Id id = new Id(rule.getDomain(), rule.getName());
                  use.add(id);
                  builders.dataDependencies.add(id);
                  Tree tree = new Variable(tokenText, id, rule, annotations);
                  return optional_index(tree);
                }
              case CONSTANT:
                return optional_index(new Constant(tokenText, rule.getUuid()));
              default:
                throw new InvalidRuleUUIDException("Code needed to evaluate rule from hash " + uuid, uuid);
            }
          } else {
            // An unknown uuid still parses. When called, it becomes an InvalidFreeformRule after
            // the same duplicate-keyword and mixed-keyword checks; otherwise it becomes an
            // InvalidConstant.
            boolean inferFreeformRule = tokens.size() > 0 && Token.OPEN_PAREN == tokens.getFirst().getToken();

            if (inferFreeformRule) {
              // Always run check for mixed rule parameters
              Args args = functionLiteral(new Id(Domain.RULE, uuid), tokens);
              args.errorOnDuplicateKeywords();

              if (args.isMixedKeyedAndUnkeyed()) {
                throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[]{uuid}).inTokenText(tokenText);
              }

              annotations.exceptionIfPresent();
              return optional_index(new InvalidFreeformRule(tokenText, uuid, args));
            }

            return optional_index(new InvalidConstant(tokenText, uuid));
          }
        }
        // '_' becomes a DeferredArgumentLiteral and is returned without index parsing.
        case UNDERSCORE:
          tokens.removeFirst();
          annotations.exceptionIfPresent();
          return new DeferredArgumentLiteral(tokenText);
      }
    }
    if (value instanceof Id) { // Reference or an actual function call
      tokens.removeFirst();

      Tree tree;
      if (tokens.size() > 0 && Token.OPEN_PAREN == tokens.getFirst().getToken()) {
        tree = function(tokenText, (Id) value, null, tokens, annotations);
      } else {
        // x -> body is a one-argument lambda. The body is parsed as a full root expression, so it
        // reaches as far right as the tokens allow.
        if (tokens.size() > 0 && Token.LAMBDA == tokens.getFirst().getToken()) {
          tokens.removeFirst();
          tree = root_expression(); // ok, recursion for right associative parsing
          Id lambdaId = Lambda.generateId();
          String lambdaArgument = ((Id) value).getKey();
          annotations.exceptionIfPresent();
          return new Lambda(new TokenText(lambdaId, lambdaId.toString()), lambdaId, tree, lambdaArgument);
        }
        // Add the Id to the used set
        Id id = (Id) value;
        use.add(id);

        // Only ids in the CONS domain are looked up as rules. A hit becomes a Constant built from
        // the rule's uuid that keeps the id as written.
        Rule rule = Domain.CONS.equals(id.getDomain()) ? expressionEnvironment.getRuleRepository().getRuleById(id) : null;

        if (rule != null) {
          // Constants are referenced by the rule's UUID.
          tree = new Constant(tokenText, rule.getUuid(), id);
        } else if (LiteralObjectReference.isIdLiteralObjectReference(id)) {
          LiteralObjectReference reference = expressionEnvironment.getLiteralObjectReferenceFactory().createReferenceFromId(tokenText, id,
              counter);
          if (reference != null) {
            annotations.exceptionIfPresent();
            tree = reference;
          } else {
            // No reference could be created, so the id is treated as a variable.
            builders.dataDependencies.add(id);
            tree = new Variable(tokenText, id, null, annotations);
          }
        } else {
          builders.dataDependencies.add(id);
          tree = new Variable(tokenText, id, null, annotations);
        }
      }
      return optional_index(tree);// recursively parse for indexing chains
    }

    // Any other token cannot start an operand.
    throw new ParseException("Invalid symbol found (" + value.toString().toLowerCase() + ")").inTokenText(tokenText);
  }

  /**
   * Returns a literal node for a null, Integer, Double, BigNumber or String token value. It
   * consumes the token and parses any index chain after it. Any other value returns null so the
   * caller tries operators and ids.
   */
  private Tree attemptCreateLiteral(TokenText tokenText, Object value) throws ScriptException {
    if (value == null) {
      return createLiteral(new Literal(tokenText, Type.NULL.valueOf(null)), tokens);    
    }
    else if (value instanceof Integer) {
      return createLiteral(new Literal(tokenText, Type.INTEGER.valueOf((Integer) value)), tokens);
    } else if (value instanceof Double) {
      return createLiteral(new Literal(tokenText, Type.DOUBLE.valueOf((Double) value)), tokens);
    } else if (value instanceof BigNumber) {
      return createLiteral(new Literal(tokenText, Type.BIG_RATIONAL.valueOf((BigNumber) value)), tokens);
    } else if (value instanceof String) {
      return createLiteral(new Literal(tokenText, Type.STRING.valueOf((String) value)), tokens);
    }
    return null;
  }

  /**
   * Consumes the literal's token and continues the postfix chain, so a literal can be followed by
   * '[', '.', '(' or '%'.
   */
  private Tree createLiteral(Literal literal, TokenCollection tokens) throws ScriptException {
    tokens.removeFirst();
    return optional_index(literal);
  }

  /**
   * Special functions keyed by lowercase name are used only for ids in an internal domain, matched
   * on the id's key. Those keyed by full Id are checked first for every call. Both maps are static
   * and concurrent, so a registration affects every Parse and may happen while others parse.
   */
  public static final Map<String, SpecialFactory> SPECIAL_FUNCTION;
  public static final Map<Id, SpecialFactory> SPECIAL_FUNCTION_BY_ID;
  static {
    SPECIAL_FUNCTION = new ConcurrentHashMap<String, SpecialFactory>();
    SPECIAL_FUNCTION.put("if", If.getSpecialFactory());
    SPECIAL_FUNCTION.put("try", Try.getSpecialFactory());
    SPECIAL_FUNCTION.put("attempt", Try.getSpecialFactory());
    SPECIAL_FUNCTION.put("bindtype", BindType.getSpecialFactory());
    SPECIAL_FUNCTION.put("datasource", Datasource.getSpecialFactory());
    SPECIAL_FUNCTION.put("localize", Localize.getSpecialFactory());
    SPECIAL_FUNCTION.put("byreference", ByReference.getSpecialFactory());
    SPECIAL_FUNCTION.put("with", With.getSpecialFactory());
    SPECIAL_FUNCTION.put("withsinglethreaded_appian_internal", WithSingleThreaded.getSpecialFactory());
    SPECIAL_FUNCTION.put("load", Load.getSpecialFactory());
    SPECIAL_FUNCTION.put("choose", Choose.getSpecialFactory());
    SPECIAL_FUNCTION.put("and", And.getSpecialFactory());
    SPECIAL_FUNCTION.put("or", Or.getSpecialFactory());
    SPECIAL_FUNCTION.put("nand", Nand.getSpecialFactory());
    SPECIAL_FUNCTION.put("nor", Nor.getSpecialFactory());

    // the lambda symbol is registered as an alias of lambda_appian_internal
    SPECIAL_FUNCTION.put("\u03BB", LambdaAppianInternal.getSpecialFactory());

    SPECIAL_FUNCTION.put("lambda_appian_internal", LambdaAppianInternal.getSpecialFactory());
    SPECIAL_FUNCTION.put("syncstate_appian_internal", SyncState.getSpecialFactory());
    SPECIAL_FUNCTION.put("collecttimingdata_appian_internal", CollectTimingData.getSpecialFactory());
    SPECIAL_FUNCTION.put("encryptedtypecastoverride_appian_internal",  EncryptedTypeCastOverrideAppianInternal.getSpecialFactory());
    SPECIAL_FUNCTION.put("toexpressiontype_appian_internal", ToExpressionTypeAppianInternal.getSpecialFactory());
    
    SPECIAL_FUNCTION_BY_ID = new ConcurrentHashMap<Id, SpecialFactory>();
    SPECIAL_FUNCTION_BY_ID.put(Save.FN_ID, Save.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(ExternalReaction.FN_ID, ExternalReaction.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(ChainReaction.FN_ID, ChainReaction.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(SaveAppianObjectServiceCache.FN_ID, SaveAppianObjectServiceCache.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(PerformanceLogFunction.FN_ID, PerformanceLogFunction.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(PerformanceLogPageFunction.FN_ID, PerformanceLogPageFunction.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(Eval.FN_ID, Eval.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(EvalLexical.FN_ID, EvalLexical.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(EvalWithBindings.FN_ID, EvalWithBindings.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(EvalInterfaceInvocationForXray.FN_ID, EvalInterfaceInvocationForXray.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(EvalWithMocks.FN_ID, EvalWithMocks.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(EvalWithSpies.FN_ID, EvalWithSpies.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(When.FN_ID, When.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(Spy.FN_ID, Spy.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(BindAppianInternal.FN_ID, BindAppianInternal.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(Cache.FN_ID, Cache.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(SingleThreaded.FN_ID, SingleThreaded.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(SleepAppianInternal.FN_ID, SleepAppianInternal.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(EffectiveInputsOfTree.FN_ID, EffectiveInputsOfTree.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(InvalidFunction.FN_ID, InvalidFunction.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(LocalVariables.FN_ID, LocalVariables.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(RefreshVariable.FN_ID, RefreshVariable.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(RefreshAlways.FN_ID, RefreshAlways.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(ForceAllowParallelEvaluation.FN_ID, ForceAllowParallelEvaluation.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(BlockFastDynamicCategorization.FN_ID, BlockFastDynamicCategorization.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(ReturnVariableBindingsSignalCatcher.FN_ID, ReturnVariableBindingsSignalCatcher.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(SortByComparator.FN_ID, SortByComparator.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(CollectLocalVariablesInfo.FN_ID, CollectLocalVariablesInfo.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(ForceStatelessMode.FN_ID, ForceStatelessMode.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(Keyword.FN_ID, Keyword.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(EvalWithObjectReferences.FN_ID, EvalWithObjectReferences.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(Match.FN_ID, Match.getSpecialFactory());

    SPECIAL_FUNCTION_BY_ID.put(WithEvalState.FN_ID, WithEvalState.getSpecialFactory());
    SPECIAL_FUNCTION_BY_ID.put(DefaultValue.FN_ID, DefaultValue.getSpecialFactory());
  }
  
  /**
   * Shared builder for the constant-only, annotation-enabled context in which annotation
   * parameters are evaluated; each evaluation builds its own top context from it.
   */
  private static final AppianScriptContextBuilder annotationConstantContextBuilder = AppianScriptContextBuilder.init()
      .constantEvaluationOnly(true)
      .enableEPEx()
      .enableAnnotationContext(true);

  /**
   * Matches the key exactly. Stored names are lowercase, so callers pass lowercase names.
   */
  public static boolean hasSpecialFunction(String specialFunctionName) {
    return SPECIAL_FUNCTION.containsKey(specialFunctionName);
  }

  /**
   * Lowercases the name before storing it, replacing any factory already registered under that
   * name.
   */
  public static void registerSpecialFunction(String specialFunctionName, SpecialFactory specialFactory) {
    SPECIAL_FUNCTION.put(specialFunctionName.toLowerCase(), specialFactory);
  }

  /** Returns true if a special function with the given Id exists. */
  public static boolean hasSpecialFunction(Id specialFunctionName) {
    return SPECIAL_FUNCTION_BY_ID.containsKey(specialFunctionName);
  }

  /** Registers a special function that can be accessed by Id. */
  public static void registerSpecialFunction(Id specialFunctionName, SpecialFactory specialFactory) {
    SPECIAL_FUNCTION_BY_ID.put(specialFunctionName, specialFactory);
  }

  /** Removes a special function with the given Id. */
  public static void unregisterSpecialFunction(Id id) {
    SPECIAL_FUNCTION_BY_ID.remove(id);
  }

  /**
   * Registers all special functions with the given function repository.
   */
  public static void registerSpecialFunctions(GenericFunctionRepository genericFunctionRepository) {
    // Copies both registries into the repository at the time of the call, lowercasing names again;
    // registrations made later are not copied.
    for (Map.Entry<String, SpecialFactory> entry : SPECIAL_FUNCTION.entrySet()) {
      genericFunctionRepository.registerSpecialFunction(entry.getKey().toLowerCase(), entry.getValue());
    }

    for (Map.Entry<Id, SpecialFactory> entry : SPECIAL_FUNCTION_BY_ID.entrySet()) {
      genericFunctionRepository.registerSpecialFunction(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Parses the postfix chain after an operand: '.' and dot ids index by name, '[' indexes by
   * expression, '(' calls the result dynamically, and '%' applies a percent and ends the chain.
   * Each step except '%' recurses, so f(1)(2)[3].x is consumed in one pass.
   */
  private Tree optional_index(Tree tree) throws ScriptException {
    if (tokens.size() == 0) {
      return tree;
    }
    TokenText tokenText = tokens.getFirst();
    Object op = tokenText.getToken();
    if (op instanceof Token) {
      switch ((Token) op) {
        case DOT:
          tokens.removeFirst();
          return dot(tokenText, tree, tokens);
        case OPEN_PAREN:
          Args args;
          try {
            // Errors other than ExpressionRuntimeException that arise while reading arguments are
            // wrapped as FunctionException; ExpressionRuntimeException passes through unchanged.
            args = functionLiteral(null, tokens);
            args.errorOnDuplicateKeywords();
          } catch (ExpressionRuntimeException e) {
            throw e;
          } catch (Exception e) {
            throw new FunctionException(e);
          }
          tokenText = null;
          tree = new FunctionCallDynamic(tokenText, tree, args);
          return optional_index(tree);
        case OPEN_BRACKET:
          return index(tree);
        case PERCENT:
          tokens.removeFirst();
          return new Pct(tokenText, tree);
      }
    }
    else if (op instanceof Id && ((Id) op).isDot()) {
      return dot(new TokenText(StringWrapper.EMPTY), tree, tokens);
    }
    return tree;
  }

  /**
   * Returns base followed by the indices: base a with [1, 2] gives [a, 1, 2], the layout Select is
   * built from.
   */
  private Tree[] join(Tree base, Tree[] indices) {
    Tree[] joined = new Tree[indices.length + 1];
    joined[0] = base;
    System.arraycopy(indices, 0, joined, 1, indices.length);
    return joined;
  }

  /**
   * Parses a bracket index and selects with its elements. indexlit merges adjacent bracket groups,
   * so a[1][2] gives two indices.
   */
  private Tree index(Tree tree) throws ScriptException {
    Tree treeIndex = indexlit();
    Tree[] indices = treeIndex.getBody();
    return select(tree, indices);
  }

  /**
   * Builds a Select and continues the postfix chain. Selecting from a Select merges the index
   * lists instead of nesting: a.b[1] first gives Select(a, "b"), then Select(a, "b", 1), keeping
   * the inner select's annotations.
   */
  private Tree select(Tree dataTree, Tree[] indices) throws ScriptException {
    AnnotationList annotations = null;
    if (dataTree instanceof Select) {
      Select select = (Select) dataTree;
      Tree base = select.getBase();

      Tree[] pindices = select.getIndices();
      Tree[] allindices = new Tree[indices.length + pindices.length];
      System.arraycopy(pindices, 0, allindices, 0, pindices.length);
      System.arraycopy(indices, 0, allindices, pindices.length, indices.length);
      indices = allindices;
      dataTree = base;
      annotations = select.getAnnotations();
    }

    Select select = new Select(dataTree.getSource(), join(dataTree, indices), annotations);
    return optional_index(select);
  }

  /**
   * Parses one or more adjacent bracket groups into a single Index, and merges a '=' right after
   * '[' into the opening token's text. When ']' is followed directly by '[', the loop treats it as
   * a comma, so [1][2] and [1, 2] give the same two indices. Commas and semicolons both separate
   * entries.
   */
  private Tree indexlit() throws ScriptException {
    if (tokens.size() == 0) {
      throw new ParseException("Could not index, no indices present.");
    }
    TokenText separator = tokens.getFirst();
    TokenText separatorOpening = null;
    Object token = separator.getToken();
    if (token != Token.OPEN_BRACKET) { // '['
      throw new ParseException("Invalid index opening operator " + token).inTokenText(separator);
    }
    tokens.removeFirst();
    if (tokens.size() == 0) {
      throw new ParseException("Could not index, no indices present after open bracket.").inTokenText(separator);
    }
    TokenText initialTokenText = tokens.getFirst();
    token = initialTokenText.getToken();
    if (token == Token.EQ) { // '='
      separator.append(initialTokenText);
      tokens.removeFirst();
    }
    List<Tree> index = new ArrayList<Tree>();
    // parse list
    TokenText tokenText;
    while (true) {
      if (tokens.size() == 0) {
        throw new ParseException("Could not index, no indices present after open bracket.").inTokenText(initialTokenText);
      }
      tokenText = tokens.getFirst();
      token = tokenText.getToken();
      Tree tree = null;
      if (token != Token.CLOSE_BRACKET) { // ']'
        tree = root_expression(); // add to index list
        if (tokens.size() == 0) {
          throw new ParseException("Could not index, no end of indices.").inTokenText(tokenText);
        }
        tokenText = tokens.getFirst();
        token = tokenText.getToken();
        if (separatorOpening != null) {
          tree.prependBeginning(separatorOpening);
          separatorOpening = null;
        }
        if (separator != null) {
          tree.prependBeginning(separator);
          separator = null;
        }
        tree.appendEnding(tokenText);
        index.add(tree);
      }
      if (token == Token.CLOSE_BRACKET) {
        TokenText append = separator;
        tokens.removeFirst();
        boolean terminate = tokens.size() == 0;
        if (!terminate) {
          TokenText nextTokenText = tokens.getFirst();
          token = nextTokenText.getToken();
          if (tree != null && token == Token.OPEN_BRACKET) {
            // If a block ends with ], and the next block immediately begins with [, prepend the next block with our comma
            separatorOpening = nextTokenText;
          }
          if (token != Token.OPEN_BRACKET) {
            terminate = true;
          } else {
            token = Token.COMMA;// Next list automatically prepends itself with comma.
          }
        }
        // The Index is built from the first element's token; the opening token is prepended to it
        // when no element consumed it.
        if (terminate) {
          int indexSize = index.size();
          Tree[] indices = new Tree[indexSize];
          indices = index.toArray(indices);
          Index indexTree = new Index(initialTokenText, indices);
          if (separator != null) {
            indexTree.prependBeginning(separator);
            separator = null;
          }
          if (append != null) {
            indexTree.appendEnding(append);
            append = null;
          }
          return indexTree;
        }
      }
      if (token == Token.COMMA || token == Token.SEMICOLON) {
        tokens.removeFirst();
      } else {
        throw new ParseException("Invalid index operator '" + token.toString().toLowerCase() + "' (expecting comma)").inTokenText(tokenText);
      }
    }
  }

  /**
   * Parses a statement list literal. See also {@link StatementList}.
   */
  private Tree statementListLiteral() throws ScriptException {
    // Asks for a statement list, so genericListLiteral skips key detection and no element can be a
    // map key.
    return genericListLiteral(true);
  }

  /**
   * Parses a list literal, which can be 0, 1, or more terms in a braced list. Terms can be separated by commas.
   */
  private Tree listLiteral() throws ScriptException {
    return genericListLiteral(false);
  }

  /**
   * Parses a list or statement list literal. Terms can be either commas or semicolons but not mixed. If statement is set to true it is
   * not possible to declare map keys.
   */
  private Tree genericListLiteral(boolean expectStatement) throws ScriptException {
    // Parses a braced list. Elements may be key := value pairs: id keys use their original key,
    // and Integer keys are kept. Any key other than an Integer or the id default clears the
    // integer flag. Unkeyed elements get their 1-based position. Adjacent groups such as {1}{2}
    // merge into one list of two elements.
    if (tokens.size() == 0) {
      throw new ParseException("Could not index, no indices present.");
    }
    TokenText tokenText = tokens.getFirst();
    Object token = tokenText.getToken();
    boolean endsInSemicolon = false;
    if (token != Token.OPEN_BRACE) { // '{'
      throw new ParseException("Invalid list constant opening operator " + token).inTokenText(tokenText);
    }
    TokenText prependSource = tokenText;
    tokens.removeFirst();
    if (tokens.size() == 0) {
      throw new ParseException("Could not create list, no elements present after open brace.").inTokenText(tokenText);
    }
    List<Tree> list = new ArrayList<Tree>();
    boolean statementsFound = false;
    List<Object> indices = new ArrayList<Object>();
    int count = 0;

    boolean keyed = false;// ...,#id:index,...
    boolean integer = true; // ',' => integer
    while (true) {
      if (tokens.size() == 0) {
        throw new ParseException("Could not create list.").inTokenText(tokenText);
      }
      tokenText = tokens.getFirst();
      token = tokenText.getToken();
      if (token != Token.CLOSE_BRACE) { // '}'
        // add to list
        endsInSemicolon = false;
        Object index = null;
        TokenText key = null;
        TokenText assignment = null;
        // Looks ahead for key := by removing the first token and checking the next. When no key is
        // found, both removed tokens are put back in their original order before the element is
        // parsed.
        if (!expectStatement && tokens.size() >= 2) {
          key = tokens.removeFirst();
          if (tokens.getFirst().getToken() == Token.ASSIGN) {// ':='
            assignment = tokens.removeFirst();
            index = key.getToken();
            if (index instanceof Id) {
              index = ((Id) index).getOriginalKey();
              if (!"default".equals(index)) {
                integer = false;
              }
            } else if (index instanceof Token) {
              // An operator token cannot be a key, so the element is parsed as unkeyed with its
              // tokens put back.
              index = null;
              integer = false;
            } else if (!(index instanceof Integer)) {
              integer = false;
            }
          }
        }
        count++;
        if (index == null) { // '.id'
          index = count; // default index (non-0)
          if (assignment != null) {
            tokens.addFirst(assignment);// place ':' to be used
          }
          if (key != null) {
            tokens.addFirst(key);// place 'id' to be parsed
          }
          key = null;
          assignment = null;
        } else {
          keyed = true;
        }
        Tree tree = root_expression();
        if (key != null) {
          tree.prependBeginning(assignment);
          tree.prependBeginning(key);
        }
        // Ending without '}' after an element is an error.
        if (tokens.size() == 0) {
          throw new ParseException("Could not create list, no end of list.").inTokenText(tokenText);
        }
        tokenText = tokens.getFirst();
        token = tokenText.getToken();
        if (token != Token.CLOSE_BRACE) { // '}'
          tree.appendEnding(tokenText);
        } else {
          if (design) {
            // In design time, the tokens prepended to '}' are moved to the end of the last element.
            TokenCollection tokenList = tokenText.getPrepended();
            tokenText.resetPrepended();
            tree.appendEnding(tokenList);
          }
        }
        list.add(tree);
        indices.add(index);
      }
      // Only the first element decides: a ';' after it makes this a statement list, after which a
      // comma separator is an error. In a comma list, a later ';' is still accepted as a
      // separator.
      if (list.size() == 1 && token == Token.SEMICOLON && expectStatement) {
        statementsFound = true;
      }
      if (token == Token.CLOSE_BRACE) { // '}'
        TokenText removed = tokens.removeFirst();
        if (tokens.size() == 0 || tokens.getFirst().getToken() != Token.OPEN_BRACE) { // '{}
          break;
        } else { // auto append ','
          // A following '{' continues the same list, with the separator implied by the list kind.
          token = statementsFound ? Token.SEMICOLON : Token.COMMA;
        }
      }
      if (token == Token.COMMA || token == Token.SEMICOLON) {
        if (expectStatement) {
          endsInSemicolon = token == Token.SEMICOLON;
        }
        if (statementsFound && token != Token.SEMICOLON) {
          throw new LexException("Cannot mix commas and semicolons as list delimiters");
        }
        tokens.removeFirst();
      } else {
        if (tokens.size() > 1) {
          tokens.removeFirst();
          // Name the rule in the error message when the unexpected token is a rule reference
          if (token == Token.HASH && tokens.getFirst().getToken() instanceof String) {
            String ruleUuid = (String) tokens.getFirst().getToken();
            Rule matchingRule = expressionEnvironment.getRuleRepository().getRuleByUuid(ruleUuid);
            if (matchingRule != null) {
              Domain domain = matchingRule.getDomain();
              String displayName = expressionEnvironment.getEvolutionMetadataProviders().getRuleEvolutionMetadataProvider().getDisplayName(ruleUuid, matchingRule.getName());
              token = new Id(domain, displayName);
            }
          }
        }
        throw new ParseException("Invalid list operator '" + token.toString().toLowerCase() + "' (expecting comma)").inTokenText(tokenText);
      }
    }
    int listSize = list.size();
    Tree[] listElements = new Tree[listSize];
    listElements = list.toArray(listElements);
    // Keys are passed only if some element was keyed. The source token is a fresh '{' on the
    // original line, while the original brace and closing tokens are attached as leading and
    // trailing text.
    Object[] indicesArray = keyed ? indices.toArray() : null;
    TokenText source = new TokenText(Token.OPEN_BRACE, "{", prependSource.getLine());
    // A StatementList is returned only when statements were expected and the first element ended
    // with ';'; otherwise the result is a ListAtIndices.
    if (statementsFound) {
      StatementList statementList = new StatementList(source, listElements, indicesArray, statementsFound, endsInSemicolon);
      statementList.prependBeginning(prependSource);
      statementList.appendEnding(tokenText);
      return statementList;
    } else {
      ListAtIndices listAtIndices = new ListAtIndices(source, listElements, indicesArray, integer);
      listAtIndices.prependBeginning(prependSource);
      listAtIndices.appendEnding(tokenText);
      return listAtIndices;
    }
  }

  /**
   * Creates the special-function node and checks duplicate keywords unless the function allows
   * them. For let-style factories it tags each binding argument with its binding id before index
   * parsing.
   */
  private Tree evaluateSpecialFunction(TokenText source, Id id, Args args, SpecialFactory constructor) throws ScriptException {
    //Special function handling here
    SpecialFunction specialFunction = constructor.newInstance(source, id, args);
    if (!specialFunction.supportsDuplicateKeywords()) {
      args.errorOnDuplicateKeywords();
    }
    if (constructor.isLetFunction()) {
      setLetBindingIds(args);
    }
    return optional_index(specialFunction);
  }

  /**
   * Builds a call node for canonicalId, tagging argument errors with the function id. After
   * parsing the arguments it tries an id-registered special function, then a name-registered one
   * for internal domains, then keyword checks. It ends in a type call, an object-reference
   * construction, or a plain function or rule call. Mixed keyed and unkeyed arguments are rejected
   * unless the call is a declaration followed by ':='.
   */
  @ObjectiveCName("functionWithSource:canonicalId:displayId:tokens:annotations:")
  private Tree function(TokenText source, Id canonicalId, Id displayId, TokenCollection tokens, AnnotationList annotations)
      throws ScriptException {
    Domain domain = canonicalId.getDomain();

    Args args;
    try {
      args = functionLiteral(canonicalId, tokens);
    } catch (ExpressionRuntimeException e) {
      throw e.inFunction(canonicalId);
    } catch (Exception e) {
      throw new FunctionException(e).inFunction(canonicalId);
    }

    SpecialFactory specialFunctionById = SPECIAL_FUNCTION_BY_ID.get(canonicalId);
    if (specialFunctionById != null) {
      return evaluateSpecialFunction(source, canonicalId, args, specialFunctionById);
    }

    Boolean internal = DefaultEvaluable.searchInternal(domain);

    SpecialFactory special = internal.booleanValue() ? SPECIAL_FUNCTION.get(canonicalId.getKey()) : null;
    if (special != null) {
      return evaluateSpecialFunction(source, canonicalId, args, special);
    }

    //Function arguments must be keyed or unkeyed, but never both, unless the call is a declaration
    //directly followed by an assignment.
    args.errorOnDuplicateKeywords();
    if (args.isMixedKeyedAndUnkeyed()) {
      TokenText nextToken = tokens.peekFirst();
      if (nextToken == null || !Token.ASSIGN.equals(nextToken.getToken()) || !args.isDeclaration()) {
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[]{canonicalId.getOriginalKey()}).inTokenText(source);
      }
    }

    Boolean external = DefaultEvaluable.searchExternal(domain);
    Boolean rule = DefaultEvaluable.searchRule(domain);
    Boolean type = DefaultEvaluable.searchType(domain); 

    if (type) {
      return createTypeCall(source, canonicalId, args);
    } else {
      //Check if the domain is represented by a LiteralObjectReference and return it as a function call if so.
      if (domain.supportsLiteralObjectReference()) {
        LiteralObjectReference referenceFromId = expressionEnvironment.getLiteralObjectReferenceFactory().createReferenceFromId(source,
            canonicalId, counter);
        if (referenceFromId != null && referenceFromId.allowsConstruction()) {
          return optional_index(referenceFromId.buildInvocation(args));
        }
        // A domain that supports object references can only be constructed; when no reference
        // allowing construction is made, the call is rejected.
        throw new ParseException("Domain " + domain + " cannot be used as constructor");
      }

      // Ids in the SYS domain may also name rules
      boolean sys = Domain.SYS == domain;
      return createFunctionOrRule(source, canonicalId, args, internal, external, rule, type, sys, displayId, annotations);
    }
  }

  /**
   * Gives every argument except the last a binding id: its keyword when keyed, or the variable's
   * own id for a bare variable. For f(x: 1, y, x + y), the first argument gets x, the second gets
   * y's id, and the last gets none.
   */
  private void setLetBindingIds(Args args) {
    String[] keys = args.getKeywords();
    Tree[] body = args.getBody();

    for (int i = 0; i < body.length - 1; i++) { // Don't worry about setting the last exp binding
      String key = keys == null ? null : keys[i];
      Tree tree = body[i];
      if (key != null) {
        tree.setLetBindingId(new Id(key));
      } else if (tree instanceof Variable) {
        tree.setLetBindingId(((Variable) tree).getId());
      }
    }
  }

  private Tree createTypeCall(TokenText source, Id id, Args args) throws ScriptException {
    Tree tree = new TypeCall(source, id, args);
    return optional_index(tree);
  }

  /**
   * Rule-domain and SYS ids that are not internal, external or type functions are resolved as
   * rules first. A SYS id is resolved this way only when the function repository has no function
   * with that id. A callable rule type gives a FreeformRule recorded as a rule dependency.
   * Otherwise a FunctionCall is built, and a rule-domain id is also recorded in
   * ruleIdDependencies.
   */
  private Tree createFunctionOrRule(TokenText source, Id canonicalId, Args args, Boolean internal, Boolean external, Boolean rule, Boolean type, boolean sys, Id displayId, AnnotationList annotations) throws ScriptException {

    if (rule || sys) {
      if (!internal && !external && !type) {//Not an internal, external, or type function

        // Ids in the SYS domain resolve to rules only when no function with that id exists
        if (!canonicalId.isDomain(Domain.SYS)
            || expressionEnvironment.getFunctionRepository().getFunction(canonicalId, FunctionRepository.SearchMode.ANY) == null) {
          RuleRepository ruleRepository =expressionEnvironment.getRuleRepository();
          Rule ruleObject = ruleRepository.getRuleById(canonicalId);

          if (ruleObject != null) {
            RuleType ruleType = ruleObject.getType();
            if (ruleType != null) {
              switch (ruleType) {
                case FREEFORM:
                case DECISION:
                case INTERFACE:
                case OUTBOUND_INTEGRATION:
                case QUERY_RULE:
                  // Intentional fall through
                  if (ruleType.requiresKeywords()) {
                    args.errorOnRequiredKeywords();
                  }
                  builders.ruleDependencies.add(ruleObject);
                  return optional_index(new FreeformRule(source, ruleObject, args));
              }
            }
          }
        }
      }
    }
    if (rule) {
      builders.ruleIdDependencies.add(canonicalId);
    }

    Tree tree = new FunctionCall(source, canonicalId, rule, internal, external, type, args, displayId, annotations);
    return optional_index(tree);
  }

  /**
   * Reads a parenthesized argument list from '(' through ')'. Each argument may be key := expr;
   * keywords are stored as strings, with null for unkeyed arguments. The first repeated keyword is
   * passed to Args rather than thrown here. Separators are attached to neighbouring argument trees
   * so the source text is kept. '()' returns no arguments, and a single ',' or ';' before ')' is
   * allowed.
   */
  @ObjectiveCName("functionLiteralWithId:tokens:")
  private Args functionLiteral(Id id, TokenCollection tokens) {
    List<Tree> build = new ArrayList<Tree>();
    TokenText prependSource = null;
    TokenText appendSource = null;
    List<String> indices = new ArrayList<String>();
    Set<Object> keys = new HashSet<Object>();
    boolean keyed = false;
    boolean includesUnkeyed = false;
    Object duplicateIndex = null;
    int param = 0;

    //Keyword stuff
    TokenText tokenTextKeyword = null;
    TokenText tokenTextColon = null;
    while (true) {
      param++;
      // Reaching the end of the tokens without ')' is an error naming the function.
      if (tokens.isEmpty()) {
        throw new ParseException("Function parameter list not closed by close parenthesis.").inFunction(id);
      }
      TokenText tokenText = tokens.getFirst();
      Object op = tokenText.getToken();

      TokenText separator = null;
      parameter:
      {
        if (op instanceof Token) {
          boolean extraneousComma = false;
          switch ((Token) op) {
            case OPEN_PAREN: { // Defer in case there is no first argument
              prependSource = tokenText;
              // Provision for an alternative syntax for empty lists shown as ()
              if (tokens.size() > 1) {
                TokenText temp = tokens.removeFirst();
                if (Token.CLOSE_PAREN.equals(tokens.getFirst().getToken())) {
                  appendSource = tokens.getFirst(); // prepare shortcut
                  break;
                }
                tokens.addFirst(temp); // place '(' back
              }
              tokens.removeFirst();// consume '('
              break parameter;
            }
            case HASH: {
              // consume the '#' and the token after it
              tokens.removeFirst();
              tokens.removeFirst();
              break parameter;
            }
            case SEMICOLON: // Fall thru
            case COMMA: { // Declare potential capture of the ';' or ','
              tokens.removeFirst();// eat ';' or ','
              // A separator directly followed by ')' is extraneous and falls through to the ')'
              // handling; otherwise it is kept for the next argument.
              extraneousComma = !tokens.isEmpty() && tokens.peek().getToken().equals(Token.CLOSE_PAREN);
              if (!extraneousComma) {
                separator = tokenText;// the next parameter prepends itself with ';' or ','.
                break parameter;
              }
              // optional ',' or ';' directly before ')'
              appendSource = tokens.getFirst();
            }
            case CLOSE_PAREN:
              if (!extraneousComma) {
                appendSource = tokenText;
              }
              if (design && !build.isEmpty()) {//In design time, we need to include the comment before the close paren
                Tree tree = build.get(build.size() - 1);
                TokenCollection tokenList = appendSource.getPrepended();
                appendSource.resetPrepended();
                tree.appendEnding(tokenList);
              }
              break;
            default:
              throw new ParseException("Invalid operator '" + op.toString().toLowerCase() + "', expecting '(' or ','").inFunction(id)
                  .inTokenText(tokenText);
          }
          tokens.removeFirst();// eat ')'

          int buildSize = build.size();
          String[] keywords = indices.toArray(new String[0]);
          Tree[] tree = build.toArray(new Tree[buildSize]);
          String idName = id != null ? id.getName() : null;
          // True when the list has both keyed and unkeyed arguments; keywords are passed only when
          // at least one argument is keyed.
          boolean z = keyed && includesUnkeyed;
          return new Args(idName, prependSource, appendSource, duplicateIndex, keyed ? keywords : null, z, tree);
        }
        // not an operator token, skip it
        tokens.removeFirst();
      }

      // if we have at least one more token after this, we might have a key:value situation
      Object index = null;
      // A keyword needs the key, ':=' and at least one value token, hence more than two tokens. A
      // '#' before a string that qualifies as a keyword argument is skipped so that string can
      // serve as the key.
      if (tokens.size() > 2) {
        TokenText potentialKeyword = tokens.removeFirst();
        TokenText hashToken = null;
        if(potentialKeyword.getToken() == Token.HASH && tokens.peek() != null && tokens.peek().getToken() instanceof String && LiteralObjectReference.isValidAsKeywordArgument((String) tokens.peek().getToken())){
          hashToken=potentialKeyword;
          potentialKeyword=tokens.removeFirst();
        }          
        // Only a following ':=' makes the token a keyword, and an id contributes its original
        // expression text as the key.
        if (tokens.getFirst().getToken() == Token.ASSIGN) {
          tokenTextKeyword = potentialKeyword;
          tokenTextColon = tokens.getFirst();

          index = potentialKeyword.getToken();

          if (index instanceof Id) {
            // Extract the id's original expression.
            index = ((Id) index).getOriginalExpression();
          } else if (index instanceof Token) {
            // an operator token is not a valid keyword
            index = null;

            // push the potentialKeyword token back so it is parsed as part of the expression
            tokens.addFirst(potentialKeyword);
          }
        } else {
          tokens.addFirst(potentialKeyword);
          // Put the # token back if it's there
          if (hashToken != null) {
            tokens.addFirst(hashToken);
          }
        }
      }
      if (index != null) {
        // consume the ':' as well to avoid a second iteration
        tokens.removeFirst();
        keyed = true;
        // Keys are compared before they are turned into strings, and only the first duplicate is
        // kept.
        if (!keys.add(index) && duplicateIndex == null) {
          duplicateIndex = index;
        }

        // keywords are always kept as String
        indices.add(String.valueOf(index));
      } else {
        includesUnkeyed = true;
        indices.add(null);
      }

      Tree tree;
      try {
        // Errors inside an argument are tagged with the function id and a 1-based parameter
        // number. param counts loop passes, and the first argument is parsed in the same pass that
        // reads '('.
        tree = root_expression();
      } catch (ExpressionRuntimeException e) {
        throw e.inParameter(id, param);
      } catch (Exception e) {
        throw new ParseException(e).inTokenText(tokenText).inParameter(id, param);
      }

      // A separator is appended to the previous argument, or prepended to this one when none came
      // before.
      if (separator != null) {
        if (!build.isEmpty()) {
          build.get(build.size() - 1).appendEnding(separator);
        } else {
          tree.prependBeginning(separator);
        }
        separator = null;
      }

      if (tokenTextKeyword != null) {
        tree.prependBeginning(tokenTextColon);
        tree.prependBeginning(tokenTextKeyword);
        tokenTextColon = null;
        tokenTextKeyword = null;
      }

      build.add(tree);
    }
  }

  @Override
  public String toString() {
    // Prints "null" for a Parse built from a null tree.
    return String.valueOf(parseTree);
  }

  public Structure analyze(StructureBindings bindings) throws ScriptException {
    return parseTree.analyze(bindings);
  }

  public void discover(DiscoveryBindings bindings) throws ScriptException {
    parseTree.discover(bindings);
  }

  /**
   * Prepends in reverse so the tokens keep their order: for [c1, c2] it prepends c2 and then c1,
   * leaving c1 c2 before the expression.
   */
  private static void prependTokensOnBeginning(Tree expression, TokenCollection tokens) {
    Iterator iterator = tokens.descendingIterator();
    while (iterator.hasNext()) {
      TokenText previous = (TokenText) iterator.next();
      expression.prependBeginning(previous);
    }
  }
}
