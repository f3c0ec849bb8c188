/*
 * Parses a token stream from Lex into a Tree by recursive descent and evaluates that tree as a
 * compiled script. Each grammar level takes a TokenList, consumes tokens from its head and returns
 * a TNT holding the built tree and the remaining tokens. A matching "...a" method then keeps
 * folding operators of that level into the left operand by recursion, so precedence runs from
 * assignment down to primary expressions with their postfix indexing and calls. Parsing fills
 * rulesCache and the use set as side effects, and design must be known before parsing starts.
 * Evaluation runs the tree in a script context, dereferences and optionally externalizes the
 * result, and applies a top-level assignment last.
 */
package com.torneno.core.expr;

import com.torneno.common.AList;
import com.torneno.common.performance.Measurement;
import com.torneno.common.performance.Performance;
import com.torneno.core.CoreConfiguration;
import com.torneno.core.Structure;
import com.torneno.core.data.BigRational;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.InvalidRuleUUIDException;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.fn.dynamic.EncryptedTypeCastOverrideAppianInternal;
import com.torneno.core.expr.fn.dynamic.EvalWithTempScsAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ChainReaction;
import com.torneno.core.expr.reaction.ExternalReaction;
import com.torneno.core.expr.reaction.Save;
import com.torneno.core.expr.reaction.SaveAppianObjectServiceCache;
import com.torneno.core.expr.reaction.SaveOperator;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.expr.rule.RulesCache;
import com.torneno.core.expr.signal.Liftable;
import com.torneno.core.expr.tree.AbstractLetFunction;
import com.torneno.core.expr.tree.Add;
import com.torneno.core.expr.tree.And;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.AssignOperator;
import com.torneno.core.expr.tree.Bind;
import com.torneno.core.expr.tree.BindType;
import com.torneno.core.expr.tree.ByReference;
import com.torneno.core.expr.tree.Cat;
import com.torneno.core.expr.tree.Choose;
import com.torneno.core.expr.tree.CollectTimingData;
import com.torneno.core.expr.tree.Constant;
import com.torneno.core.expr.tree.Datasource;
import com.torneno.core.expr.tree.DecisionTable;
import com.torneno.core.expr.tree.DeferredArgumentLiteral;
import com.torneno.core.expr.tree.Dereference;
import com.torneno.core.expr.tree.Div;
import com.torneno.core.expr.tree.Eq;
import com.torneno.core.expr.tree.Eval;
import com.torneno.core.expr.tree.EvalWithBindings;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.FunctionCallDynamic;
import com.torneno.core.expr.tree.FunctionRepository;
import com.torneno.core.expr.tree.Ge;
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
import com.torneno.core.expr.tree.Load;
import com.torneno.core.expr.tree.Localize;
import com.torneno.core.expr.tree.Lt;
import com.torneno.core.expr.tree.Mul;
import com.torneno.core.expr.tree.Nand;
import com.torneno.core.expr.tree.Ne;
import com.torneno.core.expr.tree.Neg;
import com.torneno.core.expr.tree.Nor;
import com.torneno.core.expr.tree.Or;
import com.torneno.core.expr.tree.Pct;
import com.torneno.core.expr.tree.PerformanceLogFunction;
import com.torneno.core.expr.tree.PerformanceLogPageFunction;
import com.torneno.core.expr.tree.Pow;
import com.torneno.core.expr.tree.Range;
import com.torneno.core.expr.tree.Reference;
import com.torneno.core.expr.tree.Rules;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.Sub;
import com.torneno.core.expr.tree.SyncState;
import com.torneno.core.expr.tree.Try;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.With;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tempo.util.FeatureContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

/**
 * Parse objects use strings of character data to define an expression to be
 * evaluated. The expression is parsed into a parse tree which can be evaluated.
 */
public class Parse extends CompiledScript implements Liftable<Parse> {
  /**
   * LOG_CLASS is both the logger category and the class handed to FeatureContext.beginMethod in
   * eval, so both report under the same class.
   */
  static final Class LOG_CLASS = Parse.class;
  static final Logger LOG = Logger.getLogger(LOG_CLASS);
  /**
   * Root performance counter; parsePerformance is nested under it and times each constructor's
   * parse, while evalInner times evaluations as "eval" under the root whenever measuring is
   * requested.
   */
  public static final Performance performance = new Performance("appianscript");
  static final Performance parsePerformance = new Performance(performance, "parse");
  /**
   * Read once at class load; only isReferenceSupported is consulted here, and it decides whether a
   * prefix & or * builds Reference/Dereference nodes or raises a parse error.
   */
  static final CoreConfiguration config = (CoreConfiguration) ConfigurationFactory.getConfiguration(CoreConfiguration.class);
  public static final Id RULES_CACHE = new Id(Domain.CT, "rulesCache");
  public static final Id SLICE_MODE = new Id(Domain.CT, "slice");
  /**
   * When a context holds a value under this id, evalInner casts it to String and hands it to
   * context.setTimeZone before evaluating.
   */
  static final Id TZID = new Id(Domain.CT, "tzid");
  /**
   * Every eval overload without explicit flags passes these on, so a plain eval call is both timed
   * and externalized.
   */
  static final boolean DEFAULT_MEASURE = true;
  static final boolean DEFAULT_EXTERNAL_RESULT = true;
  public static final String SESSION = "session";

  /**
   * The engine this parse was created for.
   */
  final ScriptEngine scriptEngine;

  /**
   * The parse tree which represents this parse and may be walked over for
   * analysis or evaluation.
   */
  final Tree parseTree;
  /**
   * Stays null until primary_expression meets a CACHE token, which replaces it with a RulesCache
   * built from the following token; with several CACHE tokens the last one parsed wins. lift()
   * hands the same reference to the copy.
   */
  RulesCache rulesCache;
  /**
   * Collects each Id that primary_expression reads as a plain variable or a name-based constant,
   * plus rule ids used after # without parentheses. getIds returns this live set, and lifted
   * copies share the same set object.
   */
  Set<Id> use = new HashSet<Id>();
  static final boolean DEFAULT_DESIGN_TIME = false;
  /**
   * Read during parsing by primary_expression, listLiteral and functionLiteral to decide how "="
   * tokens and comment tokens attach to trees.
   */
  final boolean design;

  /**
   * Every string- and Lex-based constructor ends here. design is assigned before parse(lex)
   * because the parsing methods read it; the measurement ends in finally, so a failed parse still
   * closes its timing.
   */
  protected Parse(ScriptEngine scriptEngine, Lex lex) throws ScriptException {
    this.scriptEngine = scriptEngine;
    Measurement measurement = parsePerformance.begin();
    try {
      design = lex.isDesign();
      parseTree = parse(lex);
    } finally {
      measurement.end();
    }
  }

  /**
   * Use when originating from a {@link ScriptEngine}.
   * 
   * @param scriptEngine
   * @param script
   * @throws ScriptException
   */
  protected Parse(ScriptEngine scriptEngine, String script) throws ScriptException {
    // Delegates with design mode off, so comments attach the non-design way.
    this(scriptEngine, script, DEFAULT_DESIGN_TIME);
  }

  /**
   * Use when originating from a {@link ScriptEngine}.
   * 
   * @param scriptEngine
   * @param script
   * @param design
   * @throws ScriptException
   */
  protected Parse(ScriptEngine scriptEngine, String script, boolean design) throws ScriptException {
    // Lexing happens here, before the main constructor starts its parse timing, so lexing time is
    // not counted under parsePerformance.
    this(scriptEngine, new Lex(script, design));
  }

  /**
   * Use when originating in-line from another fn that needs to do parsing.
   * 
   * @param script
   * @throws ScriptException
   */
  protected Parse(String script) throws ScriptException {
    this(script, DEFAULT_DESIGN_TIME);
  }

  /**
   * Use when originating in-line from another fn that needs to do parsing in design mode.
   * 
   * @param script
   * @throws ScriptException
   */
  protected Parse(String script, boolean design) throws ScriptException {
    // A null engine marks in-line parsing: getEngine then returns null and toString appends a
    // marker.
    this(null, new Lex(script, design));
  }

  // Use only when originating in-line from another fn that already has its own pre-lex object.
  protected Parse(Lex lex) throws ScriptException {
    this(null, lex);
  }

  /**
   * Create a new Parse from a parse tree.
   * 
   * @param scriptEngine
   * @param parseTree
   */
  protected Parse(ScriptEngine scriptEngine, Tree parseTree) {
    // Wraps an already built tree without parsing: design is false, rulesCache stays null and use
    // stays empty, so getIds reports nothing for such a parse.
    this.scriptEngine = scriptEngine;
    this.parseTree = parseTree;
    this.design = false;
  }

  /**
   * Used only by lift(): the rulesCache and use set are passed by reference, not rebuilt, so the
   * copy and the original share them.
   */
  private Parse(ScriptEngine scriptEngine, Tree parseTree, RulesCache rulesCache, Set<Id> use, boolean design) {
    this.scriptEngine = scriptEngine;
    this.parseTree = parseTree;
    this.rulesCache = rulesCache;
    this.use = use;
    this.design = design;
  }

  public Tree getParseTree() {
    return parseTree;
  }

  public Set<Id> getIds() {
    return use;
  }

  /**
   * Copy for {@link Liftable} with a lifted parse tree.
   */
  @Override
  public Parse lift() {
    // Only the tree is lifted; engine, cache, collected ids and design flag carry over unchanged.
    return new Parse(scriptEngine, parseTree.lift(), rulesCache, use, design);
  }

  @Override
  public Value eval(ScriptContext context) {
    // A context already of the native kind passes straight through; any other ScriptContext is
    // wrapped by the builder and given a fixed name before evaluating with the default flags.
    if (context instanceof AppianScriptContext) {
      // appian script context does not need re-wrapping
      return eval((AppianScriptContext) context, DEFAULT_MEASURE, DEFAULT_EXTERNAL_RESULT);
    } else {
      AppianScriptContext appianScriptContext = AppianScriptContextBuilder.init().wrap(context).build();
      appianScriptContext.setName("Parse default AppianScriptContext");
      return eval(appianScriptContext, DEFAULT_MEASURE, DEFAULT_EXTERNAL_RESULT);
    }
  }

  @Override
  public Value eval() {
    // The builder's result is already of the native context type, so this goes through the direct
    // branch of eval(ScriptContext) without further wrapping.
    return eval(AppianScriptContextBuilder.init().build());
  }

  public <T> Value<T> eval(AppianScriptContext context) {
    return eval(context, DEFAULT_MEASURE, DEFAULT_EXTERNAL_RESULT);
  }

  public <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context) {
    return eval(evalPath, context, DEFAULT_MEASURE, DEFAULT_EXTERNAL_RESULT);
  }

  public <T> Value<T> eval(AppianScriptContext context, boolean measure) {
    return eval(context, measure, DEFAULT_EXTERNAL_RESULT);
  }

  /**
   * This evaluates the parse tree.
   * 
   * @param context context in which to evaluate
   * @param measure Specifies whether or not to measure the duration of the
   * evaluation, i.e. do performance logging
   * @param externalizeResult specifies whether or not the result is externalized.
   */
  public <T> Value<T> eval(AppianScriptContext context, boolean measure, boolean externalizeResult) {
    // Each top-level evaluation without a caller-supplied path starts from a fresh EvalPath.
    return eval(EvalPath.init(), context, measure, externalizeResult);
  }

  public <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context, boolean measure,
      boolean externalizeResult) {
    // beginMethod and endMethod bracket evalInner in try/finally so the feature context is closed
    // even when evaluation throws.
    FeatureContext.beginMethod(LOG_CLASS, "eval");
    try {
      return evalInner(evalPath, context, measure, externalizeResult);
    } finally {
      FeatureContext.endMethod();
    }
  }

  public <T> Value<T> evalInner(EvalPath evalPath, AppianScriptContext context, boolean measure,
      boolean externalizeResult) {
    // A null context is replaced by a fresh, named one so the steps below need no null checks.
    if (context == null) {
      context = AppianScriptContextBuilder.init().build();
      context.setName("Parse default AppianScriptContext replacing null");
    }
    // Debug logging is decided once up front and skipped when the context reports lifted
    // evaluation outside a synthetic function. Every normal and caught path clears the flag, so
    // the finally block logs only when some other throwable, such as an Error, escapes.
    boolean log = LOG.isDebugEnabled() && !context.useLiftedEvaluationAndNotInsideSyntheticFunction();
    try {
      Tree parseTree = this.parseTree;
      Value value = null;
      AssignOperator assign = null;
      try {
        // A TZID value in the context overrides the context's time zone for this evaluation before
        // the tree runs.
        Value tzid = context.getAttributeOrNull(Parse.TZID);
        if (tzid != null) {
          String overrideTzid = (String)tzid.getValue();
          context.setTimeZone(overrideTzid);
        }
      } catch (Exception e) {  }
      // For a root AssignOperator only its right-hand side is evaluated here; the assignment
      // itself is applied after the value has been computed and externalized.
      if (parseTree instanceof AssignOperator) {
        assign = (AssignOperator)parseTree;
        parseTree = assign.getAssignment();
      }

      // value assignment
      Measurement measurement = (measure ? performance.begin("eval") : null);
      boolean success = false;
      try {
        // A null result becomes a typed NULL value; any other result is dereferenced so callers
        // never receive a reference wrapper.
        value = parseTree.eval(evalPath, context);
        if (value == null) {
          value = Type.NULL.valueOf(null);
        } else {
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
      // Externalizing uses the context's session and happens before any assignment, so the
      // assigned value is the externalized one.
      if (externalizeResult) {
        value = value.external(context.<Object> getSession());
      }
      if (assign != null) {
        // Assignment indices are evaluated only after the value, each is dereferenced in place,
        // and the target variable gets the context's default domain applied before Value.assign
        // runs.
        Value[] indices = assign.getIndices(evalPath, context);
        if (indices != null) {
          for (int i = 0; i < indices.length; i++) {
            indices[i] = indices[i].dereference();
          }
        }
        value = value.assign(context.applyDefaultDomain(assign.getVariable()), assign.getOperator(), indices);
      }

      // Clearing the flag before returning keeps the finally block from logging a failure on
      // success.
      log = false;
      return value;
    } catch (ScriptException se) {
      if (log) {
        LOG.debug("Could not evaluate expression parse tree: " + parseTree, se);
      }
      log = false;
      throw new UncheckedScriptException(se);
    } catch (RuntimeException e) {
      if (log) {
        LOG.debug("Could not evaluate expression parse tree: " + parseTree, e);
      }
      log = false;
      throw e;
    } finally {
      if (log) {
        LOG.debug("Could not evaluate expression parse tree: " + parseTree);
      }
    }
  }

  @Override
  public ScriptEngine getEngine() {
    return scriptEngine;
  }

  Tree parse(Lex lex) throws ScriptException {
    // The lexer's description is used only in the debug messages when parsing fails.
    return parse(lex.getTokens(), lex.getDescription());
  }

  Tree parse(TokenList tokens, String description) throws ScriptException {
    // Same flag pattern as evalInner: every path that returns or rethrows clears it, so the
    // finally block logs only for other escaping throwables.
    boolean log = true;
    try {
      TNT tnt;
      // An empty token list parses to an empty-string literal, so a blank expression evaluates to
      // "".
      if (tokens.size() == 0) {
        tnt = new TNT<Literal>(new Literal(new TokenText("", ""), Type.STRING.valueOf("")), null);
      } else if (tokens.size() == 1 && tokens.peek().getToken() == Lex.Token.EQ) {
        tnt = new TNT<Literal>(new Literal(tokens.peek(), Type.STRING.valueOf("")), null);
      } else {
        TokenText initialToken = tokens.peek();
        // A leading "=" is removed so the grammar starts at the first real token, then prepended
        // to the root tree so the tree still carries it.
        boolean initialEq = initialToken.getToken() == Lex.Token.EQ;
        if (initialEq) {
          tokens.removeHead();
        }
        tnt = root_expression(tokens);
        if (initialEq) {
          tnt.getTree().prependBeginning(initialToken);
        }
      }
      // assignment_expressiona stops when fewer than two tokens remain, so a trailing assignment
      // operator with nothing after it is left unconsumed; a single such leftover is reported here
      // as a missing expression.
      tokens = tnt.getTokens();
      if (tokens != null && tokens.size() == 1) {
        TokenText t = tokens.peek();
        Object tt = t.getToken();
        if (tt instanceof Lex.Token) {
          Lex.Token lt = (Lex.Token) tt;
          if (lt.isAssignment()) {
            throw new ParseException("The Expression is missing");
          }
        }
      }
      log = false;
      return tnt.getTree();
    } catch (ScriptException se) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Could not parse expression: " + description, se);
      }
      log = false;
      throw se;
    } catch (RuntimeException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Could not parse expression: " + description, e);
      }
      log = false;
      throw e;
    } finally {
      if (log && LOG.isDebugEnabled()) {
        LOG.debug("Could not parse expression: " + description);
      }
    }
  }

  // concat_expression BUG<<add_expression
  protected TNT<SaveOperator> leftShift(TokenText source, Tree left, TNT tnt) {
    // The right operand comes from add_expression, so the left operand may already be a
    // SaveOperator built by an earlier pass of concat_expressiona.
    Tree right = tnt.getTree();
    // Combine any previous SaveOperator or SaveVariable objects into a new one
    List<Tree> saveChain = new ArrayList<Tree>();
    // Flattens both sides into one chain: left SaveOperator body [a, b] and right operand c give a
    // new SaveOperator with body [a, b, c] instead of nesting.
    populateSaveChain(saveChain, left);
    // Copy any comments that are sitting on the LHS into the final object
    if (source.getPrepended() != null) {
      // Comments prepended to the operator token are moved to the ending of the last left-hand
      // element so they stay after it when serialized.
      saveChain.get(saveChain.size() - 1).appendEnding(source.getPrepended());
      source.resetPrepended();
    }
    populateSaveChain(saveChain, right);
    Tree[] body = saveChain.toArray(new Tree[saveChain.size()]);
    return createTNT(new SaveOperator(source, body), tnt.getTokens(), body);
  }

  // this exists to break up the expression into indivdiual blocks of save or variable
  protected void populateSaveChain(List<Tree> saveChain, Tree node) {
    // Only one level is flattened: the body of a SaveOperator is copied element by element, and
    // any other tree goes in whole.
    if (node instanceof SaveOperator) {
      Tree[] body = node.getBody();
      for (Tree tree : body) {
        saveChain.add(tree);
      }
    } else {
      saveChain.add(node);
    }
  }

  // add_expression BUG<<mul_expression
  protected TNT<Add> add(TokenText source, Tree left, TNT tnt) {
    // Each binary builder wraps the left tree and the operand TNT's tree in a node and carries the
    // operand's remaining tokens forward; the extra operand arguments to createTNT do not affect
    // the result.
    Tree right = tnt.getTree();
    return createTNT(new Add(source, left, right), tnt.getTokens(), left, right);
  }

  // add_expression BUG<<mul_expression
  protected TNT<Sub> sub(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Sub(source, left, right), tnt.getTokens(), left, right);
  }

  // mul_expression BUG<<power_expression
  protected TNT<Mul> mul(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Mul(source, left, right), tnt.getTokens(), left, right);
  }

  // mul_expression BUG<<power_expression
  protected TNT<Div> div(TokenText source, Tree left, TNT tnt) throws AppianScriptException {
    // Errors raised while building Div are caught and given a source span by the DIVIDE branch of
    // mul_expressiona.
    Tree right = tnt.getTree();
    return createTNT(new Div(source, left, right), tnt.getTokens(), left, right);
  }

  protected TNT<Pow> pow(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Pow(source, left, right), tnt.getTokens(), left, right);
  }

  protected TNT<Range> range(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Range(source, left, right), tnt.getTokens(), left, right);
  }

  // concat_expression BUG<<add_expression
  protected TNT<Cat> cat(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Cat(source, left, right), tnt.getTokens(), left, right);
  }

  // equality_expression BUG<<greater_expression
  protected TNT<Eq> eq(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Eq(source, left, right), tnt.getTokens(), left, right);
  }

  // equality_expression BUG<<greater_expression
  protected TNT<Ne> ne(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Ne(source, left, right), tnt.getTokens(), left, right);
  }

  protected TNT<Lt> lt(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Lt(source, left, right), tnt.getTokens(), left, right);
  }

  protected TNT<Le> le(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Le(source, left, right), tnt.getTokens(), left, right);
  }

  protected TNT<Gt> gt(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Gt(source, left, right), tnt.getTokens(), left, right);
  }

  protected TNT<Ge> ge(TokenText source, Tree left, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Ge(source, left, right), tnt.getTokens(), left, right);
  }

  protected TNT<AssignOperator> assign(TokenText source, Lex.Token op, Tree left, TNT tnt) {
    // Unlike the other builders this skips createTNT; the assignment operator token is kept on the
    // node so Value.assign can apply it later.
    return new TNT<AssignOperator>(new AssignOperator(source, op, left, tnt.getTree()), tnt.getTokens());
  }

  // percent_expression BUG<<primary_expression
  protected TNT<Pct> pct(TokenText source, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Pct(source, right), tnt.getTokens(), right);
  }

  protected TNT<Neg> neg(TokenText source, TNT tnt) {
    Tree right = tnt.getTree();
    return createTNT(new Neg(source, right), tnt.getTokens(), right);
  }

  protected TNT<Reference> ref(TokenText source, TNT tnt) {
    // ref and deref also bypass createTNT; their operand comes from primary_expression, so only
    // one primary is referenced or dereferenced.
    return new TNT<Reference>(new Reference(source, tnt.getTree()), tnt.getTokens());
  }

  protected TNT<Dereference> deref(TokenText source, TNT tnt) {
    return new TNT<Dereference>(new Dereference(source, tnt.getTree()), tnt.getTokens());
  }

  // power_expression <<primary_expression
  protected TNT dot(TokenText source, Tree left, TokenList tokens) throws ScriptException {
    // Build up a series of indices from the dot operator
    // We will create a single select from all indices
    AList<Tree> treeIndices = new AList<Tree>();

    // Consumes only consecutive dot-Ids; the first token that is not an Id, or an Id that is not a
    // dot, ends the chain and stays in the list.
    while (tokens.size() > 0) {
      TokenText tokenText = tokens.peek();
      Object token = tokenText.getToken();

      if (!(token instanceof Id)) {
        break;
      }
      Id id = (Id) token;

      if (!id.isDot()) {
        break;
      }

      // A domain-qualified name after a dot is rejected because dot indices are plain field names.
      if (!id.isDefaultDomain()) {
        throw new ParseException("Dot (.) was used to index (" + id
            + ") but domains cannot be used on the righthand side of the dot operator").inTokenText(tokenText);
      }

      // If id is valid the token can be removed and made into a tree index
      tokens.removeHead();
      // Each dot-Id becomes a string literal of its original key, so two dot-Ids with original
      // keys name and first yield the indices "name" and "first".
      Tree treeIndex = newTreeIndex(tokenText, id);

      // Attach the source token to the first index only, then clear out the source
      if (source != null) {
        treeIndex.prependBeginning(source);
        source = null;
      }
      treeIndices.add(treeIndex);
    }

    // Before returning, check if we have anything in the treeIndices list
    // If so that means that there were dot indexed elements and we should create a selector for it
    int treeIndicesSize = treeIndices.size();
    // With indices the base becomes one Select, which also runs optional_index; with none,
    // optional_index runs directly so brackets or calls after the base still apply.
    if (treeIndicesSize > 0) {
      Tree[] indices = new Tree[treeIndicesSize];
      indices = treeIndices.toArray(indices);

      return select(left, indices, tokens);
    }

    // When treeIndicesSize is 0 then there were no dots and we continue with the existing object
    return optional_index(new TNT<Tree>(left, tokens));
  }

  protected Tree newTreeIndex(TokenText tokenText, Id id) {
    // Uses the key as written rather than a normalized form, so the index string matches the
    // source text.
    Literal treeIndex = new Literal(tokenText, Type.STRING.valueOf(id.getOriginalKey()));
    return treeIndex;
  }

  // ### Expression Parsing ###
  protected TNT root_expression(TokenList tokens) throws ScriptException {
    // Entry point of the grammar: the equality level parses the left side, then assignment
    // operators are folded on top of it.
    return assignment_expressiona(equality_expression(tokens));
  }

  protected TNT assignment_expressiona(TNT tnt) throws ScriptException {
    Tree tree = tnt.getTree();
    TokenList tokens = tnt.getTokens();

    // An operator needs at least one operand token after it, so with fewer than two tokens no
    // further operator of this level can follow.
    if (2 > tokens.size()) {
      return tnt;
    }
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;

      if (token.isAssignment()) {
        tokens.removeHead();
        // Recursing on the new AssignOperator makes chained assignments left-nested: each built
        // assignment becomes the left side of the next.
        return assignment_expressiona(assign(tokenText, token, tree, equality_expression(tokens)));
      }
    }
    return tnt;
  }

  protected TNT equality_expression(TokenList tokens) throws ScriptException {
    return equality_expressiona(greater_expression(tokens));
  }

  protected TNT equality_expressiona(TNT tnt) throws ScriptException {
    Tree tree = tnt.getTree();
    TokenList tokens = tnt.getTokens();

    if (2 > tokens.size()) {
      return tnt;
    }
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;

      switch (token) {
      case EQ:
        tokens.removeHead();
        // Operators at one level nest to the left: "a = b = c" becomes Eq(Eq(a, b), c).
        return equality_expressiona(eq(tokenText, tree, greater_expression(tokens)));
      case NE:
      // NE and NEQ are two token spellings that both produce Ne.
      case NEQ:
        tokens.removeHead();
        return equality_expressiona(ne(tokenText, tree, greater_expression(tokens)));
      default:
        break;
      }
    }
    return tnt;
  }

  protected TNT greater_expression(TokenList tokens) throws ScriptException {
    return greater_expressiona(lesser_expression(tokens));
  }

  protected TNT greater_expressiona(TNT tnt) throws ScriptException {
    Tree tree = tnt.getTree();
    TokenList tokens = tnt.getTokens();

    if (2 > tokens.size()) {
      return tnt;
    }
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;

      switch (token) {
      case GT:
        tokens.removeHead();
        // The right operand is parsed by greater_expression itself, so it may already contain
        // further > or >= comparisons before the outer loop continues.
        return greater_expressiona(gt(tokenText, tree, greater_expression(tokens)));
      case GE:
      case EG:
        tokens.removeHead();
        return greater_expressiona(ge(tokenText, tree, greater_expression(tokens)));
      default:
        break;
      }
    }
    return tnt;
  }

  protected TNT lesser_expression(TokenList tokens) throws ScriptException {
    return lesser_expressiona(concat_expression(tokens));
  }

  protected TNT lesser_expressiona(TNT tnt) throws ScriptException {
    Tree tree = tnt.getTree();
    TokenList tokens = tnt.getTokens();

    if (2 > tokens.size()) {
      return tnt;
    }
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;

      switch (token) {
      case LT:
        tokens.removeHead();
        // The right operands of < and <= are parsed with greater_expression, so they may contain
        // >, >= and lower-level operators.
        return lesser_expressiona(lt(tokenText, tree, greater_expression(tokens)));
      case LE:
      case EL:
        tokens.removeHead();
        return lesser_expressiona(le(tokenText, tree, greater_expression(tokens)));
      default:
        break;
      }
    }
    return tnt;
  }

  protected TNT concat_expression(TokenList tokens) throws ScriptException {
    return concat_expressiona(add_expression(tokens));
  }

  protected TNT concat_expressiona(TNT tnt) throws ScriptException {
    Tree tree = tnt.getTree();
    TokenList tokens = tnt.getTokens();

    if (2 > tokens.size()) {
      return tnt;
    }
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;

      switch (token) {
      case AMPERSAND:
        tokens.removeHead();
        // Concatenation and the save chain share one level; both take an add_expression as right
        // operand.
        return concat_expressiona(cat(tokenText, tree, add_expression(tokens)));
      case LSHIFT:
        tokens.removeHead();
        return concat_expressiona(leftShift(tokenText, tree, add_expression(tokens)));
      default:
        break;
      }
    }
    return tnt;
  }

  protected TNT add_expression(TokenList tokens) throws ScriptException {
    return add_expressiona(mul_expression(tokens));
  }

  protected TNT add_expressiona(TNT tnt) throws ScriptException {
    Tree tree = tnt.getTree();
    TokenList tokens = tnt.getTokens();
    // need 2 tokens
    if (2 > tokens.size()) {
      return tnt;
    }
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;

      switch (token) {
      case PLUS:
        tokens.removeHead();
        // "1 - 2 + 3" is built as Add(Sub(1, 2), 3), because each pass makes the tree built so far
        // the new left operand.
        return add_expressiona(add(tokenText, tree, mul_expression(tokens)));
      case MINUS:
        tokens.removeHead();
        return add_expressiona(sub(tokenText, tree, mul_expression(tokens)));
      case RANGE:
        tokens.removeHead();
        // RANGE shares the additive level, so its right operand is a mul_expression and it groups
        // left with + and -.
        return add_expressiona(range(tokenText, tree, mul_expression(tokens)));
      default:
        break;
      }
    }
    return tnt;
  }

  protected TNT mul_expression(TokenList tokens) throws ScriptException {
    return mul_expressiona(power_expression(tokens));
  }

  protected TNT mul_expressiona(TNT tnt) throws ScriptException {
    Tree tree = tnt.getTree();
    TokenList tokens = tnt.getTokens();
    // need 2 tokens
    if (2 > tokens.size()) {
      return tnt;
    }
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();
    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;
      switch (token) {
      case MULTIPLY:
        tokens.removeHead();
        // The right operand comes from power_expression, so "a * b ^ c" multiplies a by the power.
        TNT tntMultiply = power_expression(tokens);
        return mul_expressiona(mul(tokenText, tree, tntMultiply));
      case DIVIDE:
        tokens.removeHead();
        // Declared outside the try so the error span can extend to the end of the divisor when the
        // divisor was parsed.
        TNT tntDivide = null;
        try {
          tntDivide = power_expression(tokens);
          return mul_expressiona(div(tokenText, tree, tntDivide));
        } catch (ExpressionRuntimeException oope) {
          // Exceptions that already carry a span are rethrown untouched; otherwise the span runs
          // from the left operand's start to the divisor's end, or covers only the left operand if
          // the divisor never parsed.
          if (oope.hasSpan()) {
            throw oope;
          }
          ExpressionRuntimeException.Span span = tree.getSpan();
          if (tntDivide != null && tntDivide.getTree() != null) {
            span = new ExpressionRuntimeException.Span(tree.getSpanLine(), tree.getSpanBegin(),
                tntDivide.getTree().getSpan().getEndIndex());
          }
          throw oope.inSpan(span);
        } catch (Exception oopse) { // wrap non-REs
          // Any other exception, including checked script exceptions from parsing the divisor, is
          // wrapped in a ParseException with the same span rule.
          ParseException ip = new ParseException(oopse);
          ExpressionRuntimeException.Span span = tree.getSpan();
          if (tntDivide != null && tntDivide.getTree() != null) {
            span = new ExpressionRuntimeException.Span(tree.getSpanLine(), tree.getSpanBegin(),
                tntDivide.getTree().getSpan().getEndIndex());
          }
          throw ip.inSpan(span);
        }
      default:
        break;
      }
    }
    return tnt;
  }

  protected TNT power_expression(TokenList tokens) throws ScriptException {
    return power_expressiona(negate_expression(tokens));
  }

  protected TNT power_expressiona(TNT tnt) throws ScriptException {
    Tree tree = tnt.getTree();
    TokenList tokens = tnt.getTokens();

    // need 2 tokens
    if (2 > tokens.size()) {
      return tnt;
    }
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;

      switch (token) {
      case POWER:
        tokens.removeHead();
        // Powers group to the left: "2 ^ 3 ^ 2" becomes Pow(Pow(2, 3), 2). The exponent comes from
        // negate_expression, so "2 ^ -1" parses.
        return power_expressiona(pow(tokenText, tree, negate_expression(tokens)));
      case DOT:
        // The dot token is consumed here, and dot() returns its result directly instead of looping
        // back into this method.
        tokens.removeHead();
        return dot(tokenText, tree, tokens);
      default:
        break;
      }
    } else if (op instanceof Id) {
      Id id = (Id) op;
      if (id.isDot()) {
        // A dot-Id is left in the list because dot() itself consumes each dot-Id it accepts.
        return dot(tokenText, tree, tokens);
      }
    }
    return tnt;
  }

  protected TNT negate_expression(TokenList tokens) throws ScriptException {
    // Math.min(1, 1) is 1, so this holds only for an empty list, and primary_expression then
    // reports "Out of tokens".
    if (Math.min(1, 1)/* S */> tokens.size()) {
      return percent_expression(tokens);
    }
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;

      switch (token) {
      case AMPERSAND:
        // A prefix & is a reference only when the configuration supports references; otherwise it
        // can only be a misplaced concatenation operator.
        if (config.isReferenceSupported()) {
          // reference expressions
          tokens.removeHead();
          return ref(tokenText, primary_expression(tokens));
        } else {
          throw new ParseException(
              "The string concatenation operator (&) must be used between two values").inTokenText(tokenText);
        }
      case PLUS:
        // Unary plus builds no node: its token is prepended to the operand tree so serialization
        // keeps it, and the operand may carry a percent sign.
        tokens.removeHead();
        TNT tnt = percent_expression(tokens);
        Tree unaryPositiveTree = tnt.getTree();
        unaryPositiveTree.prependBeginning(tokenText);
        return tnt;
      case MINUS:
        tokens.removeHead();
        // Unary minus wraps a single primary, so "-2 ^ 2" parses as Pow(Neg(2), 2) because
        // power_expression calls negate_expression first.
        return neg(tokenText, primary_expression(tokens));
      case MULTIPLY: {
        if (config.isReferenceSupported()) {
          // reference expressions
          tokens.removeHead();
          return deref(tokenText, primary_expression(tokens));
        } else {
          throw new ParseException(
              "The multiplication operator (*) must be used between two values").inTokenText(tokenText);
        }
      }
      default:
        break;
      }
    }
    return percent_expression(tokens);
  }

  protected TNT percent_expression(TokenList tokens) throws ScriptException {
    // A percent sign right after the primary becomes a Pct node; primaries that go through
    // optional_index may already have consumed it there.
    final TNT tnt = primary_expression(tokens);

    if (Math.min(1, 1)/* S */> tokens.size()) {
      return tnt;
    }

    final Tree tree = tnt.getTree();
    tokens = tnt.getTokens();

    if (Math.min(1, 1)/* S */> tokens.size()) {
      return tnt;
    }

    final TokenText tokenText = tokens.peek();
    final Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      final Lex.Token token = (Lex.Token) op;

      switch (token) {
      case PERCENT:
        tokens.removeHead();
        return pct(tokenText, new TNT(tree, tokens));
      default:
        break;
      }
    }
    return tnt;
  }

  /**
   * Parse primary expression.
   */
  protected TNT primary_expression(TokenList tokens) throws ScriptException {
    if (tokens.size() == 0) {
      throw new ParseException("Out of tokens")
          .inSpan(new ExpressionRuntimeException.Span(1, 0, 0));
    }
    final TokenText tokenText = tokens.peek();
    Object value = tokenText.getToken();

    // literal detection
    final TNT literalTnt = attemptCreateLiteralTNT(tokens, tokenText, value);
    if (literalTnt != null) {
      return literalTnt;
    }

    // type detection
    if (value instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) value;
      // An assignment token in operand position means the left side is missing; with it as the
      // last token the right side is missing too.
      if (token.isAssignment()) {
        if (tokens.size() == 1) {
          throw new ParseException("The Expression and Target are missing").inTokenText(tokenText);
        }
        throw new ParseException("The Target is missing").inTokenText(tokenText);
      }
      switch (token) {
      case EQ: {
        // A prefix "=" inside an expression is consumed and the following primary is returned
        // without a node of its own.
        tokens.removeHead();
        TNT primaryExpression = primary_expression(tokens);
        // attach "=" expression as the beginning of the TNT for correct serialization
        // In design mode only the comments bound to "=" are attached to the beginning of the tree.
        if (!design) {
          // Outside design mode the whole "=" token is kept on the tree; in design mode only the
          // comments bound to it are carried over, in their original order.
          primaryExpression.getTree().prependBeginning(tokenText);
        } else {
          prependTokensOnBeginning(primaryExpression, tokenText.getPrepended());
        }
        return primaryExpression;
      }
      case OPEN_PAREN: {
        tokens.removeHead();
        // lambdas
        List<String> lambdaArguments = null;
        Tree tree = null;
        TokenText open = tokenText;
        // case where there are no arguments
        if (tokens.size() > 0 && tokens.peek().getToken() == Lex.Token.CLOSE_PAREN) {
          lambdaArguments = new ArrayList<String>();
          value = Lex.Token.CLOSE_PAREN;
          // skip right paren
          tokens.removeHead();
        } else {
          TokenText tokenTextCloseParenOrComma;
          do {
            // For "(a, b) -> a + b" the loop sees Variable a followed by a comma, appends the
            // comma to a and continues, then Variable b followed by ")" and stops with arguments
            // [a, b].
            TNT tnt = root_expression(tokens);
            tree = tnt.getTree();
            if (open != null) {
              // The open parenthesis is prepended to the first element only, so it is serialized
              // once.
              tree.prependBeginning(open);
              open = null;
            }
            tokens = tnt.getTokens();
            if (tokens.size() == 0) {
              throw new ParseException("Parenthesized expression not closed "
                  + "(expression ends before finding right parenthesis).").inTokenText(tokenText);
            }
            tokenTextCloseParenOrComma = tokens.peek();
            value = tokenTextCloseParenOrComma.getToken();
            // Variable names are collected even when no -> follows; "(x)" collects [x] but later
            // counts as plain grouping because there is one name.
            if (tree instanceof Variable) {
              Variable variable = (Variable) tree;
              Id id = variable.getId();
              if (lambdaArguments == null) {
                lambdaArguments = new ArrayList<String>();
              }
              lambdaArguments.add(id.getKey());
              // skip variables that are followed by commas
              // these are lambda arguments
              if (value == Lex.Token.COMMA) {
                tree.appendEnding(tokenTextCloseParenOrComma);
                tokenTextCloseParenOrComma = null;
                // skip comma
                tokens.removeHead();
                continue;
              }
            }
            // otherwise it's the end of this expression
            break;
          } while (true);

          if (value != Lex.Token.CLOSE_PAREN) {
            throw new ParseException("Missing right parenthesis in expression, found " + value)
                .inTokenText(tokenTextCloseParenOrComma);
          } else {
            tree.appendEnding(tokenTextCloseParenOrComma);
          }

          // skip right paren
          tokens.removeHead();
        }

        // ok now we can check if we have a lambda
        if (tokens.size() > 0 && tokens.peek().getToken() == Lex.Token.LAMBDA) {
          tokens.removeHead();
          if (lambdaArguments == null) {
            throw new ParseException("Lambda arguments must be variable names").inTokenText(tokenText);
          }
          Set<String> checkForDuplicates = new HashSet<String>();
          checkForDuplicates.addAll(lambdaArguments);
          // don't block duplicates if lambda syntax is not fully enabled
          if (checkForDuplicates.size() != lambdaArguments.size() && Lambda.LAMDA_SYNTAX_ENABLED) {
            throw new ParseException("Lambda arguments contain duplicate argument names").inTokenText(tokenText);
          }
          TNT tnt = root_expression(tokens);
          tree = tnt.getTree();
          // Each lambda gets a freshly generated id used both as its token text and its id; the
          // body is a full root_expression and is not passed through optional_index.
          Id lambdaId = Lambda.generateId();
          return new TNT<Lambda>(new Lambda(new TokenText(lambdaId, lambdaId.toString()), lambdaId, tree,
              lambdaArguments), tokens);
        } else {
          // Grouping is allowed when no Variable was collected or exactly one was, and a tree
          // exists; "(a, b)" or "()" without an arrow is an error whose message depends on the
          // lambda syntax flag.
          if ((lambdaArguments == null || lambdaArguments.size() == 1) && tree != null) {
            // This parentheses is enclosing an arbitrary expression
            tree = tree;
          } else {
            if (Lambda.LAMDA_SYNTAX_ENABLED) {
              throw new ParseException("Lambda arguments not followed by ->").inTokenText(tokenText);
            }
            throw new ParseException("Unexpected empty parentheses").inTokenText(tokenText);
          }
        }
        // The grouped expression still gets postfix handling, so "(x)[2]" indexes and "(f)(1)"
        // calls.
        return optional_index(new TNT(tree, tokens));
      }
      case OPEN_BRACE: {
        return optional_index(listLiteral(tokens));
      }
      case CACHE: {
        // CACHE expects a key token next; both are consumed, the key becomes the instance's
        // rulesCache, and the next primary is wrapped in a Rules node whose token text absorbs the
        // key token.
        if (tokens.size() > 1) {
          TokenText ruleCacheTokenText = tokens.get(1);
          rulesCache = new RulesCache(ruleCacheTokenText.getToken());
          tokens.removeHead();
          tokens.removeHead();
          TNT tnt = primary_expression(tokens);
          Tree tree = tnt.getTree();
          tokens = tnt.getTokens();
          tokenText.append(ruleCacheTokenText);
          return new TNT<Rules>(new Rules(tokenText, rulesCache, tree), tokens);
        }
      }
        // break since malformed expressions will fall out to here
        break;
      case BIGRATIONAL:
        // BIGRATIONAL is a marker followed by a token that carries the BigRational; alone it falls
        // out of the switch and ends in the invalid-symbol error.
        if (tokens.size() > 1) {
          final TokenText fixedTokenText = tokens.get(1);
          tokens.remove(0);
          tokens.remove(0);
          BigRational fixedNumber = (BigRational) fixedTokenText.getToken();
          return createBigRationalTNT(tokens, tokenText, fixedNumber);
        }
        // break since malformed expressions will fall out to here
        break;
      case HASH: {
        // "#" needs a following token; that token must carry a String, which is used as the rule
        // UUID.
        if (tokens.size() <= 1) {
          throw new ParseException("The # symbol is not a valid operator").inTokenText(tokenText);
        }
        // Remove "#" Token from list
        tokens.removeHead();

        TokenText uuidTokenText = tokens.peek();
        tokens.removeHead();
        Object uuidObject = uuidTokenText.getToken();
        if (!(uuidObject instanceof String)) {
          throw new ParseException("The # symbol is not a valid operator").inTokenText(uuidTokenText);
        }

        String uuid = (String) uuidObject;

        // append the uuid to the "#" tokenText so that if it is a literal access it can be printed as the original with "#"
        tokenText.append(uuidTokenText);

        // The rule is looked up at parse time, so its type at that moment fixes the shape of the
        // tree.
        Rule rule = RuleRepository.getRuleByUUID(uuid);

        if (rule == null || rule.getType() == null) {
          // An unknown UUID becomes an InvalidFreeformRule when "(" follows, with arguments parsed
          // under a RULE-domain id, and an InvalidConstant otherwise.
          boolean inferFreeformRule = tokens.size() > 0 && Lex.Token.OPEN_PAREN == tokens.peek().getToken();
          if (inferFreeformRule) {
            Args args = functionLiteral(new Id(Domain.RULE, uuid), RuleType.FREEFORM, tokens);
            // Duplicate keywords are not checked here since the rule's type is unknown.
            return optional_index(new TNT<InvalidFreeformRule>(new InvalidFreeformRule(tokenText, uuid, args), args
                .getTokens()));
          } else {
            return optional_index(new TNT<InvalidConstant>(new InvalidConstant(tokenText, uuid), tokens));
          }
        }

        switch (rule.getType()) {
        case CONSTANT: {
          return optional_index(new TNT<Constant>(new Constant(tokenText, rule.getUuid()), tokens));
        }
        case FREEFORM:
        case QUERY_RULE:
          // Freeform and query rules called with parentheses become a FreeformRule with duplicate
          // keywords rejected; without parentheses they are read as a variable in the rule's
          // domain and recorded in use.
          if (tokens.size() > 0 && Lex.Token.OPEN_PAREN == tokens.peek().getToken()) {
            Args args = functionLiteral(new Id(rule.getName()), rule.getType(), tokens);
            args.errorOnDuplicateKeywords();
            return optional_index(createFreeformRuleTNT(tokenText, args, rule));
          } else {
            Id id = new Id(rule.getDomain(), rule.getName());
            use.add(id);

            TNT<Variable> tnt = createVariableTNT(tokens, tokenText, id, rule);

            return optional_index(tnt);
          }
        case DECISION_TABLE: {
          // A decision table must be called with parentheses; both an empty rest and any other
          // next token raise InvalidRuleUUIDException.
          if (tokens.size() < 1) {
            throw new InvalidRuleUUIDException("Invalid Decision Table Rule UUID in expression: " + uuid
                + " (Missing Parenthesis at End Of Expression)", uuid);
          }
          TokenText openParenTokenText = tokens.peek();
          if (Lex.Token.OPEN_PAREN != openParenTokenText.getToken()) {
            throw new InvalidRuleUUIDException("Invalid Decision Table Rule UUID in expression: " + uuid
                + " (Missing Parenthesis)", uuid);
          }
          Args args = functionLiteral(new Id(rule.getName()), rule.getType(), tokens);
          args.errorOnDuplicateKeywords();

          return optional_index(new TNT<DecisionTable>(new DecisionTable(tokenText, rule, args), args.getTokens()));
        }
        default:
          // Every other rule type is rejected at parse time.
          throw new InvalidRuleUUIDException("Code needed to evaluate rule from hash " + uuid, uuid);
        }
      }
      case UNDERSCORE: {
        // The placeholder token becomes a DeferredArgumentLiteral and skips optional_index.
        tokens.removeHead();
        return createTNT(new DeferredArgumentLiteral(tokenText), tokens);
      }
      default:
        break;
      }
    }
    if (value instanceof Id) {
      tokens.removeHead();
      TNT tnt;
      // After a name, "(" makes a function call, "->" makes a one-argument lambda whose argument
      // is the name's key, and anything else makes a constant or a variable.
      if (tokens.size() > 0 && Lex.Token.OPEN_PAREN == tokens.peek().getToken()) {
        tnt = function(tokenText, (Id) value, tokens);
      } else if (tokens.size() > 0 && Lex.Token.LAMBDA == tokens.peek().getToken()) {
        // lamda detection and in place processing
        tokens.removeHead();
        TNT tnt1 = root_expression(tokens);
        Tree tree = tnt1.getTree();
        Id lambdaId = Lambda.generateId();
        String lambdaArgument = ((Id) value).getKey();
        return new TNT<Lambda>(new Lambda(new TokenText(lambdaId, lambdaId.toString()), lambdaId, tree,
            lambdaArgument), tokens);
      } else {
        Id id = (Id) value;
        // The id is recorded before the constant lookup, so names that resolve to constants are
        // recorded too.
        use.add(id);

        Rule rule;
        // Only CONS-domain names are looked up as rules; a match becomes a Constant by UUID, and
        // everything else a Variable with no rule.
        if (Domain.CONS.equals(id.getDomain())) {
          rule = RuleRepository.getRuleByName(id.getKey());
        } else {
          rule = null;
        }

        if (rule != null) {
          tnt = new TNT<Constant>(new Constant(tokenText, rule.getUuid()), tokens);
        } else {
          tnt = createVariableTNT(tokens, tokenText, id, null);
        }
      }
      return optional_index(tnt);
    } else {
      // Reached for tokens that cannot start an operand, such as a closing parenthesis, and for
      // CACHE or BIGRATIONAL without a following token.
      throw new ParseException("Invalid symbol found (" + value.toString().toLowerCase() + ")")
          .inTokenText(tokenText);
    }
  }

  protected TNT createBigRationalTNT(TokenList tokens, TokenText tokenText, BigRational fixedNumber) throws ScriptException {
    // The literal goes through optional_index like the other literals, so it can be indexed or
    // followed by a percent sign.
    return optional_index(new TNT<Literal>(new Literal(tokenText, Type.BIG_RATIONAL.valueOf(fixedNumber)), tokens));
  }

  protected TNT attemptCreateLiteralTNT(TokenList tokens, final TokenText tokenText, Object value)
      throws ScriptException {
    if (value == null) {
      // A null token value becomes a typed NULL literal rather than a missing tree.
      return createLiteralTNT(new Literal(tokenText, Type.NULL.valueOf(value)), tokens);
    } else if (value instanceof Integer) {
      return createLiteralTNT(new Literal(tokenText, Type.INTEGER.valueOf((Integer) value)), tokens);
    } else if (value instanceof Integer[]) {
      return createLiteralTNT(new Literal(tokenText, Type.LIST_OF_INTEGER.valueOf(((Integer[]) value))), tokens);
    } else if (value instanceof Double) {
      return createLiteralTNT(new Literal(tokenText, Type.DOUBLE.valueOf((Double) value)), tokens);
    } else if (value instanceof Double[]) {
      return createLiteralTNT(new Literal(tokenText, Type.LIST_OF_DOUBLE.valueOf(((Double[]) value))), tokens);
    } else if (value instanceof String) {
      return createLiteralTNT(new Literal(tokenText, Type.STRING.valueOf(((String) value))), tokens);
    }
    // Null means the token is not a literal and primary_expression goes on to its token and Id
    // cases.
    return null;
  }

  private TNT createLiteralTNT(Literal literal, TokenList tokens) throws ScriptException {
    // Removes the token that attemptCreateLiteralTNT only peeked at.
    tokens.removeHead();
    return optional_index(createTNT(literal, tokens));
  }

  protected TNT createVariableTNT(TokenList tokens, final TokenText tokenText, Id id, Rule rule) {
    return new TNT<Variable>(new Variable(tokenText, id, rule), tokens);
  }

  /**
   * SPECIAL_FUNCTION is keyed by the name's key and consulted only for internal-domain names;
   * SPECIAL_FUNCTION_BY_ID is keyed by the full Id and consulted for any domain, ahead of the name
   * map.
   */
  public static final Map<String, Constructor<SpecialFunction>> SPECIAL_FUNCTION = new HashMap<String, Constructor<SpecialFunction>>();
  public static final Map<Id, Constructor<SpecialFunction>> SPECIAL_FUNCTION_BY_ID = new HashMap<Id, Constructor<SpecialFunction>>();

  static {
  	// Some names share one constructor: "try" and "attempt" both map to Try, and "λ" and its
  	// spelled-out name map to the same entry.
  	SPECIAL_FUNCTION.put("if", getSpecialConstructor(If.class));
  	SPECIAL_FUNCTION.put("try", getSpecialConstructor(Try.class));
  	SPECIAL_FUNCTION.put("attempt", getSpecialConstructor(Try.class));
  	SPECIAL_FUNCTION.put("bindtype", getSpecialConstructor(BindType.class));
  	SPECIAL_FUNCTION.put("datasource", getSpecialConstructor(Datasource.class));
  	SPECIAL_FUNCTION.put("localize", getSpecialConstructor(Localize.class));
  	SPECIAL_FUNCTION.put("byreference", getSpecialConstructor(ByReference.class));
  	SPECIAL_FUNCTION.put("with", getSpecialConstructor(With.class));
  	SPECIAL_FUNCTION.put("load", getSpecialConstructor(Load.class));
  	SPECIAL_FUNCTION.put("choose", getSpecialConstructor(Choose.class));
    SPECIAL_FUNCTION.put("and", getSpecialConstructor(And.class));
    SPECIAL_FUNCTION.put("or", getSpecialConstructor(Or.class));
    SPECIAL_FUNCTION.put("nand", getSpecialConstructor(Nand.class));
    SPECIAL_FUNCTION.put("nor", getSpecialConstructor(Nor.class));
    SPECIAL_FUNCTION.put("λ", getSpecialConstructor(LambdaAppianInternal.class));
    SPECIAL_FUNCTION.put("lambda_appian_internal", SPECIAL_FUNCTION.get("λ"));
    SPECIAL_FUNCTION.put("syncstate_appian_internal", getSpecialConstructor(SyncState.class));
    SPECIAL_FUNCTION.put("collecttimingdata_appian_internal", getSpecialConstructor(CollectTimingData.class));
    SPECIAL_FUNCTION.put("bind", getSpecialConstructor(Bind.class));
    SPECIAL_FUNCTION.put("evalwithtempscs_appian_internal", getSpecialConstructor(EvalWithTempScsAppianInternal.class));
    SPECIAL_FUNCTION.put("encryptedtypecastoverride_appian_internal", getSpecialConstructor(EncryptedTypeCastOverrideAppianInternal.class));

    // Reaction, logging and eval functions are found by their FN_ID, so they are special whatever
    // domain their ids carry.
    SPECIAL_FUNCTION_BY_ID.put(Save.FN_ID, getSpecialConstructor(Save.class));
    SPECIAL_FUNCTION_BY_ID.put(ExternalReaction.FN_ID, getSpecialConstructor(ExternalReaction.class));
    SPECIAL_FUNCTION_BY_ID.put(ChainReaction.FN_ID, getSpecialConstructor(ChainReaction.class));
    SPECIAL_FUNCTION_BY_ID.put(SaveAppianObjectServiceCache.FN_ID, getSpecialConstructor(SaveAppianObjectServiceCache.class));
    
    SPECIAL_FUNCTION_BY_ID.put(PerformanceLogFunction.FN_ID, getSpecialConstructor(PerformanceLogFunction.class));
    SPECIAL_FUNCTION_BY_ID.put(PerformanceLogPageFunction.FN_ID, getSpecialConstructor(PerformanceLogPageFunction.class));
    
    SPECIAL_FUNCTION_BY_ID.put(Eval.FN_ID, getSpecialConstructor(Eval.class));
    SPECIAL_FUNCTION_BY_ID.put(EvalWithBindings.FN_ID, getSpecialConstructor(EvalWithBindings.class));
    // Two different Bind classes are registered: the tree Bind under the name "bind" and the fn
    // Bind under its FN_ID.
    SPECIAL_FUNCTION_BY_ID.put(com.torneno.core.expr.fn.Bind.FN_ID, getSpecialConstructor(com.torneno.core.expr.fn.Bind.class));
  }

  private static Constructor<SpecialFunction> getSpecialConstructor(Class special) {
    return getSpecialConstructor(special, true);
  }

  @SuppressWarnings({ "unchecked" })
  private static Constructor<SpecialFunction> getSpecialConstructor(Class special, boolean errorOnFail) {
    try {
      // Every registered class must offer a public (TokenText, Id, Args) constructor, because
      // evaluateSpecialFunction calls exactly that signature.
      return special.getConstructor(TokenText.class, Id.class, Args.class);
    } catch (NoSuchMethodException | SecurityException nsme) {
      // A failed lookup is logged and yields null; since both lookup sites treat null as absent,
      // such a name is then parsed as an ordinary function.
      if (errorOnFail) {
        LOG.error("Could not initialize special function: " + special, nsme);
      }
      return null;
    }
  }

  protected TNT optional_index(TNT tnt) throws ScriptException {
    TokenList tokens = tnt.getTokens();

    // maybe "[", maybe "."
    if (tokens.size() == 0) {
      return tnt;
    }
    Tree tree = tnt.getTree();
    TokenText tokenText = tokens.peek();
    Object op = tokenText.getToken();

    if (op instanceof Lex.Token) {
      Lex.Token token = (Lex.Token) op;

      switch (token) {
      case DOT:
        tokens.removeHead();
        return dot(tokenText, tree, tokens);
      case PERCENT:
        tokens.removeHead();
        // Handles a percent sign after a literal, variable or call, since those all pass through
        // here.
        return pct(tokenText, tnt);
      case OPEN_PAREN:
        // function call
        Args args;
        try {
          // "(" after any primary calls the value of that primary, as in "f(1)(2)"; exceptions
          // other than ExpressionRuntimeException are wrapped in FunctionException.
          args = functionLiteral(null, null, tokens);
          args.errorOnDuplicateKeywords();
        } catch (ExpressionRuntimeException ore) {
          // already has line/char informaiton
          throw ore;
        } catch (Exception e) {
          throw new FunctionException(e);
        }
        FunctionCallDynamic functionCall = new FunctionCallDynamic(null, tree, args);
        // Recursing lets postfix forms chain, so "a[1](2).b" is indexed, called and then dotted in
        // order.
        return optional_index(createFunctionCallDynamicTNT(functionCall, args, tokens));
      case OPEN_BRACKET:
        return index(tnt);
      default:
        break;
      }
    } else if (op instanceof Id) {
      Id id = (Id) op;
      if (id.isDot()) {
        // A dot-Id has no separate dot token, so an empty TokenText stands in as the source for
        // dot().
        return dot(new TokenText(""), tree, tokens);
      }
    }
    return tnt;
  }

  protected TNT createFunctionCallDynamicTNT(FunctionCallDynamic functionCall, Args args, TokenList tokens) {
    return createTNT(functionCall, tokens, args);
  }

  protected Select select(Tree tree, Tree[] indices) {
    // Selecting from an existing Select extends it: Select(x, "a") followed by [1] becomes
    // Select(x, "a", 1), so index chains form one flat node.
    if (tree instanceof Select) {
      Select select = (Select) tree;
      Tree base = select.getBase();
      Tree[] pindices = select.getIndices();
      // join
      Tree[] allindices = new Tree[indices.length + pindices.length];
      System.arraycopy(pindices, 0, allindices, 0, pindices.length);
      System.arraycopy(indices, 0, allindices, pindices.length, indices.length);
      indices = allindices;
      tree = base;
    }
    return new Select(join(tree, indices));
  }

  protected static Tree[] join(Tree base, Tree[] indices) {
    // The base goes in slot 0 and the indices follow: base x with indices [1, 2] gives [x, 1, 2].
    Tree[] joined = new Tree[indices.length + 1];
    joined[0] = base;
    for (int i = 0; i < indices.length; i++) {
      joined[i + 1] = indices[i]; // shift by one for base index
    }
    return joined;
  }

  // optional_index BUG<<primary_expression
  protected TNT index(TNT tnt) throws ScriptException {
    Tree dataTree = tnt.getTree();
    TokenList tokens = tnt.getTokens();

    // All adjacent bracket groups are read at once, and their index trees come back as the Index
    // body.
    TNT<Index> tntIndex = indexlit(tokens);
    Tree tree = tntIndex.getTree();
    Tree[] indices = tree.getBody();
    // un-tie the tokens from index code
    TokenList tokensIndex = tntIndex.getTokens();

    return select(dataTree, indices, tokensIndex);
  }

  protected TNT select(Tree dataTree, Tree[] indices, TokenList tokenList) throws ScriptException {
    Select select = select(dataTree, indices);
    // The extra join array is built from the unflattened tree and does not affect the result; only
    // the Select goes into the TNT.
    return optional_index(createTNT(select, tokenList, join(dataTree, indices)));
  }

  protected TNT<Index> indexlit(TokenList tokens) throws ScriptException {
    if (tokens.size() == 0) {
      throw new ParseException("Could not index, no indices present.");
    }
    // The opening "[" is held as a pending separator and later prepended to the first index tree.
    TokenText separator = tokens.peek(); // open brackets has no effect on interpretation
    TokenText separatorOpening = null;
    Object token = separator.getToken();

    if (token != Lex.Token.OPEN_BRACKET) {
      throw new ParseException("Invalid index opening operator " + token).inTokenText(separator);
    }
    tokens.removeHead();
    if (tokens.size() == 0) {
      throw new ParseException("Could not index, no indices present after open bracket.").inTokenText(separator);
    }
    final TokenText initialTokenText = tokens.peek();
    token = initialTokenText.getToken();
    // A "=" right after "[" is merged into the opening separator token, so it is kept for
    // serialization but not parsed.
    if (token == Lex.Token.EQ) {
      separator.append(initialTokenText);
      tokens.removeHead();
    }
    final List<Tree> index = new AList<Tree>();
    for (;;) {
      if (tokens.size() == 0) {
        throw new ParseException("Could not index, no indices present after open bracket.")
            .inTokenText(initialTokenText);
      }
      TokenText tokenText = tokens.peek();
      token = tokenText.getToken();
      Tree tree = null;
      // Empty brackets "[]" produce no index tree.
      if (token != Lex.Token.CLOSE_BRACKET) {
        TNT tnt = root_expression(tokens);
        tree = tnt.getTree();
        tokens = tnt.getTokens();
        if (tokens.size() == 0) {
          throw new ParseException("Could not index, no end of indices.").inTokenText(tokenText);
        }
        tokenText = tokens.peek();
        token = tokenText.getToken();
        // A "[" that opened a following bracket group, and the first group's "[", are each
        // prepended once to the next index tree.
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
      // "]" followed by "[" is treated like a comma, so "x[1][2]" yields one Index of [1, 2] and a
      // single Select.
      if (token == Lex.Token.CLOSE_BRACKET) {
        TokenText append = separator;
        tokens.removeHead();
        boolean terminate = tokens.size() == 0;
        if (!terminate) {
          TokenText nextTokenText = tokens.peek();
          token = nextTokenText.getToken();
          // The next group's "[" is held for the next index tree only when this group produced a
          // tree.
          if (tree != null && token == Lex.Token.OPEN_BRACKET) {
            separatorOpening = nextTokenText;
          }
          if (token != Lex.Token.OPEN_BRACKET) {
            terminate = true;
          } else {
            token = Lex.Token.COMMA; // act like a comma
          }
        }
        if (terminate) {
          // The pending separator is still set only when no index tree took it, as with empty
          // brackets.
          int indexSize = index.size();
          Tree[] indices = new Tree[indexSize];
          indices = index.toArray(indices);
          Index indexTree = new Index(indices);
          if (separator != null) {
            indexTree.prependBeginning(separator);
            separator = null;
          }
          if (append != null) {
            indexTree.appendEnding(append);
            append = null;
          }
          return new TNT<Index>(indexTree, tokens);
        }
      }
      // Between indices only a comma, or "][" standing in for one, is accepted.
      if (token != Lex.Token.COMMA) {
        throw new ParseException("Invalid index operator " + "'" + token.toString().toLowerCase()
            + "' (expecting comma)").inTokenText(tokenText);
      }
      tokens.removeHead();
    }
  }
  
  /**
   * Elements are comma-separated root expressions, optionally written "key: value"; the result
   * records each element's index and whether every index is integer-like.
   */
  protected TNT<ListAtIndices> listLiteral(TokenList tokens) throws ScriptException {
    if (tokens.size() == 0) {
      throw new ParseException("Could not index, no indices present.");
    }
    Lex.Token closeToken = Lex.Token.CLOSE_BRACE; // Closing brace token of list
    TokenText prependSource = null;
    TokenText tokenText = tokens.peek();
    Object token = tokenText.getToken();
    //See if this is the beginning of a List Literal
    if(token == Lex.Token.OPEN_BRACE) {
      closeToken = Lex.Token.CLOSE_BRACE;
      prependSource = tokenText;
      tokens.removeHead();
      if (tokens.size() == 0) {
        throw new ParseException("Could not create list, no elements present after open brace.").inTokenText(tokenText);
      }
      final List<Tree> list = new AList<Tree>();
      final List<Object> indices = new AList<Object>();
      int count = 0;
      boolean keyed = false;
      boolean integer = true;
      for (;;) {
        if (tokens.size() == 0) {
          throw new ParseException("Could not create list.").inTokenText(tokenText);
        }
        tokenText = tokens.peek();
        token = tokenText.getToken();
        if (token != closeToken) {
          Object index = null;
          TokenText key = null;
          TokenText assignment = null;
          // A map entry is recognized when the second token is ASSIGN; the key token and colon are
          // kept for attaching to the element tree.
          if (tokens.size() >= 2) {
            TokenText tokenText1 = tokens.get(1);
            if (tokenText1.getToken() == Lex.Token.ASSIGN) {
              // assume "key :" is delimiting a map entry for now since that is the most common case
              key = tokens.peek();
              assignment = tokens.get(1);
              index = key.getToken();
              // Name keys use their original text; any name other than "default" clears the
              // integer flag, so a list whose only key is "default" keeps integer indices.
              if (index instanceof Id) {
                index = ((Id) index).getOriginalKey();
                // list literals containing the key 'default' still want homogeneous data
                if (!"default".equals(index)) {
                  integer = false; // some strings are a custom key
                }
              } else if (index instanceof Lex.Token) {
                // some keywords cannot be used to map custom keys, i.e. if, in, then, or, and, else, stop, is, not
                index = null;
                integer = false;
              } else if (!(index instanceof Integer)) {
                integer = false; // we might be rooting out a map
              }
            }
          }
          // count is the 1-based position and serves as the index of unkeyed elements, so "{a: 1,
          // 2}" gets indices "a" and 2.
          count++;
          if (index == null) {
            index = Integer.valueOf(count);
          } else {
            tokens.removeHead(); // index
            tokens.removeHead(); // assignment operator
            keyed = true;
          }
          TNT tnt = root_expression(tokens);
          Tree tree = tnt.getTree();
          if (key != null) {
            // Prepending the colon before the key leaves the key first, matching the source order.
            tree.prependBeginning(assignment);
            tree.prependBeginning(key);
          }
          tokens = tnt.getTokens();
          if (tokens.size() == 0) {
            throw new ParseException("Could not create list, no end of list.").inTokenText(tokenText);
          }
          tokenText = tokens.peek();
          token = tokenText.getToken();
          // The separator after an element is appended to its ending; in design mode comments
          // before the closing brace are moved onto the last element instead.
          if (token != closeToken) {
            tree.appendEnding(tokenText);
          } else if (design) {
            TokenList tokenList = tokenText.getPrepended();
            tokenText.resetPrepended();
            tree.appendEnding(tokenList);
          }
          list.add(tree);
          indices.add(index);
        }
        if (token == closeToken) {
          tokens.removeHead();
          //Verify there are no further Lists after this list and handle multiple open braces i.e. {{1,2},{3,4}}
          if (tokens.size() == 0 || tokens.peek().getToken() != Lex.Token.OPEN_BRACE) {
            break;
          }
          //Handle the case of {1,2}{3,4} which will be treated like {1,2},{3,4}
          token = Lex.Token.COMMA;
        }
        if (token != Lex.Token.COMMA) {
          throw new ParseException("Invalid list operator " + "'" + token.toString().toLowerCase()
              + "' (expecting comma)").inTokenText(tokenText);
        }
        tokens.removeHead();
      }
      int listSize = list.size();
      Tree[] listElements = new Tree[listSize];
      listElements = list.toArray(listElements);
      //Null indicates all indices are presented in order.
      Object[] indicesArray = keyed ? indices.toArray() : null;
      ListAtIndices listAtIndices = new ListAtIndices(listElements, indicesArray, integer);
      // The opening brace goes on the list's beginning and the closing brace on its ending.
      listAtIndices.prependBeginning(prependSource);
      listAtIndices.appendEnding(tokenText);
      return createListAtIndicesTNT(listAtIndices, tokens, listElements);
    } else {
      // Callers reach this only at "{", so the else branch reports any other opening token.
      throw new ParseException("Invalid list constant opening operator " + token).inTokenText(tokenText);
    }
  }

  protected TNT<ListAtIndices> createListAtIndicesTNT(ListAtIndices listAtIndices, TokenList tokens, Tree[] listElements)
      throws ScriptException {
    return createTNT(listAtIndices, tokens, listElements);
  }

  protected TNT evaluateSpecialFunction(TokenText source, Id id, TokenList tokens, Args args, final Constructor<SpecialFunction> constructor) throws ScriptException {
    try {
      // The special function is built reflectively with the (TokenText, Id, Args) constructor
      // found when the map was filled.
      SpecialFunction specialFunction = constructor.newInstance(source, id, args);
      // Duplicate keywords are rejected unless the special function states it supports them.
      if (!specialFunction.supportsDuplicateKeywords()) {
        args.errorOnDuplicateKeywords();
      }
      return createSpecialFunctionTNT(tokens, specialFunction, source, id, args);
    } catch (SecurityException se) {
      throw new ParseException(id.getName() + ": Not Available (SecurityException)", se).inTokenText(source);
    } catch (IllegalArgumentException iae) {
      throw new ParseException(id.getName() + ": Not Available (IllegalArgumentException)", iae).inTokenText(source);
    } catch (InstantiationException ie) {
      throw new ParseException(id.getName() + ": Not Available (InstantiationException)", ie).inTokenText(source);
    } catch (IllegalAccessException iae) {
      throw new ParseException(id.getName() + ": Not Available (IllegalAccessException)", iae).inTokenText(source);
    } catch (InvocationTargetException ite) {
      throw new ParseException(id.getName() + ": Not Available (InvocationTargetException)", ite).inTokenText(source);
    }
  }

  protected TNT function(TokenText source, Id id, TokenList tokens) throws ScriptException {
    Domain domain = id.getDomain();

    Boolean type;
    Boolean rule;    
    // Only internal-domain names are looked up in the name map, so the same key in another domain
    // is an ordinary function.
    Boolean internal = DefaultEvaluable.searchInternal(domain);
    Constructor special = (internal ? SPECIAL_FUNCTION.get(id
        .getKey()) : null); // only internal functions can trigger a special function
    Args args;
    try {
      // The special's declaring class is passed so functionLiteral can bind let variables while
      // parsing the arguments; ordinary calls pass null.
      args = functionLiteral(id, null, tokens, special == null ? null : special.getDeclaringClass());
    } catch (ExpressionRuntimeException oope) {
      // Errors from the argument list are tagged with the function id.
      throw oope.inFunction(id);
    } catch (Exception e) {
      throw new FunctionException(e).inFunction(id);
    }
    tokens = args.getTokens();
    // Special functions looked up by id
    Constructor specialFunctionById = SPECIAL_FUNCTION_BY_ID.get(id);
    if (specialFunctionById != null) {
      return evaluateSpecialFunction(source, id, tokens, args, specialFunctionById);
    }
    Boolean external = DefaultEvaluable.searchExternal(domain);
    rule = DefaultEvaluable.searchRule(domain);
    type = DefaultEvaluable.searchType(domain);
    if (special != null) {
      return evaluateSpecialFunction(source, id, tokens, args, special);
    } else {
      // Ordinary calls reject duplicate keywords and mixing keyed with positional arguments; "f(a:
      // 1, 2)" fails with KEYWORD_MIXED_WITH_NON_KEYWORD.
      args.errorOnDuplicateKeywords();
      if (args.isMixedKeyedAndUnkeyed()) {
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { id
            .getOriginalKey() }).inTokenText(source);
      }

      if (type) {
        // Type-domain names become TypeCall nodes and skip the rule and function resolution below.
        return createTypeCallTNT(source, id, tokens, args);
      } else {
        boolean sys = (Domain.SYS == domain);
        return createFunctionOrRuleTNT(source, id, tokens, args, internal, external, rule, type, sys);
      }
    }
  }

  protected TNT createSpecialFunctionTNT(TokenList tokens, SpecialFunction specialFunction, TokenText source, Id id, Args args)
      throws ScriptException {
    // Hard special case for let functions
    String[] keys = args.getKeywords();
    if (keys != null && specialFunction instanceof AbstractLetFunction) {
      Tree[] body = args.getBody();
      // The bound stops before the last argument, so the result expression is never bound even if
      // it has a keyword.
      for (int i = 0; i < body.length - 1; i++) {
        // Last element is the return expression
        if (keys[i] != null) {
          Id bindingId = new Id(keys[i]);
          setLetBinding(body[i], bindingId, specialFunction.getClass());
        }
      }
    }
    return optional_index(new TNT(specialFunction, tokens));
  }

  /*
   * Sets the let binding id of a tree for With and Load functions.
   */
  private static void setLetBinding( Tree tree, Id bindingId, Class letFnClass) {
    // Only one slot is filled: With subclasses set the first binding id, Load subclasses the
    // second, and the other stays null.
    tree.setLetBindingId(With.class.isAssignableFrom(letFnClass) ? bindingId : null, Load.class
        .isAssignableFrom(letFnClass) ? bindingId : null);
  }

  protected TNT createTypeCallTNT(TokenText source, Id id, TokenList tokens, Args args) throws ScriptException {
    // The type call goes through optional_index, so its result can be indexed or called.
    return optional_index(createTNT(new TypeCall(source, id, args), tokens, args));
  }

  protected TNT createFunctionOrRuleTNT(TokenText source, Id id, TokenList tokens, Args args, Boolean internal, Boolean external, Boolean rule, Boolean type, boolean sys) throws ScriptException {
    // The rule repository is consulted only for rule or SYS domains that are not internal,
    // external or type, and not for SYS names that FunctionRepository already knows.
    if ((!rule && !sys) || internal || external || type
        || (id.isDomain(Domain.SYS) && FunctionRepository.getFunction(id) != null)) {
      // don't check rule repository, or
      // this is an internal or external function, or
      // this is a type(), or
      // this is a SYS function.
    } else {
      // SYS names use the SYS rule lookup and other rule-domain names the general one, both by
      // folded name.
      Rule ruleObject = (sys ? RuleRepository.getSysRuleByFoldedName(id.getKey()) : RuleRepository
          .getRuleByFoldedName(id.getKey()));
      if (ruleObject != null) {
        RuleType ruleType = ruleObject.getType();
        if (ruleType != null) {
          switch (ruleType) {
          case FREEFORM:
          case QUERY_RULE:
            // Freeform and query rules become FreeformRule; any other rule type, or no rule, falls
            // through to a plain FunctionCall.
            return optional_index(createFreeformRuleTNT(source, args, ruleObject));
          default:
            break;
          }
        }
      }
    } // continued in case above switch does not have it's own return
    // The domain flags are stored on the call node, so evaluation does not repeat the domain
    // search.
    FunctionCall functionCall = new FunctionCall(source, id, rule, internal, external, type, args);
    return optional_index(createFunctionCallTNT(functionCall, args, tokens));
  }

  protected TNT<FunctionCall> createFunctionCallTNT(FunctionCall functionCall, Args args, TokenList tokens) {
    return createTNT(functionCall, tokens, args);
  }

  protected TNT createFreeformRuleTNT(TokenText source, Args args, Rule ruleObject) {
    // The rule node takes the tokens left after its argument list, without optional_index.
    return new TNT<FreeformRule>(new FreeformRule(source, ruleObject, args), args.getTokens());
  }

  Args functionLiteral(Id id, RuleType ruleType, TokenList tokens) throws ScriptException {
    // Without a tree class no let bindings are applied while parsing arguments.
    return functionLiteral(id, ruleType, tokens, null);
  }

  /**
   * Parse function parameter list.
   * 
   * @param id function or rule identifier being parsed
   * @param tokens remaining tokens
   * @throws ScriptException
   */
  Args functionLiteral(Id id, RuleType ruleType, TokenList tokens, Class treeClass) throws ScriptException {
    // build holds argument trees, indices their keywords (null for positional ones), and keys
    // detects duplicate keywords.
    final List<Tree> build = new ArrayList<Tree>();
    TokenText prependSource = null;
    TokenText appendSource = null;
    final List<String> indices = new AList<String>();
    final Set<Object> keys = new HashSet<Object>();

    boolean keyed = false;
    boolean includesUnkeyed = false;
    Object duplicateIndex = null;
    int param = 0;
    // State tracking for keyword assignment
    TokenText tokenTextKeyword = null;
    TokenText tokenTextColon = null;
    // Each pass consumes one "(" or "," and parses one argument, or consumes ")" and returns the
    // Args.
    for (;;) {
      // param is the 1-based argument number used in error messages: the first pass handles "("
      // with param 1, the first comma with param 2.
      param++;
      if (tokens.size() < 1) {
        throw new ParseException("Function parameter list not closed by close parenthesis.").inFunction(id);
      }
      TokenText tokenText = tokens.peek();
      Object op = tokenText.getToken();
      TokenText separator = null;
      // parens, commas
      nextParameter: {
        if (op instanceof Lex.Token) {
          Lex.Token token = (Lex.Token) op;
          switch (token) {
          case OPEN_PAREN:
            prependSource = tokenText;
            // For "f()" the "(" is dropped and the switch exits to the finishing code, which then
            // consumes ")" and returns no arguments.
            if ((tokens.size() > 1) && (Lex.Token.CLOSE_PAREN == tokens.get(1).getToken())) {
              // means we are parsing "f()"; functions whose parameters are all optional
              // may be called with just the empty parens
              appendSource = tokens.get(1);
              tokens.removeHead();
              break; // close the parameter list
            }
            break nextParameter;
          case COMMA:
            separator = tokenText;
            break nextParameter;
          case CLOSE_PAREN:
            appendSource = tokenText;
            // Implement output path for missing trailing argument if we're here and
            // there are comments bound to the tokenText.
            if (design && build.size() > 0) {
              Tree tree = build.get(build.size() - 1);
              TokenList tokenList = tokenText.getPrepended();
              tokenText.resetPrepended();
              tree.appendEnding(tokenList);
            }
            break;
          default:
            throw new ParseException("Invalid operator " + "'" + op.toString().toLowerCase() + "', expecting '(' or ','")
                .inFunction(id).inTokenText(tokenText);
          }
          // Consumes the closing parenthesis.
          tokens.removeHead();
          int buildSize = build.size();
          String[] keywords = indices.toArray(new String[indices.size()]);
          Tree[] tree = (build.toArray(new Tree[buildSize]));
          // Bind let variables at parse-time.
          boolean isLetFn = (treeClass == null) ? false : AbstractLetFunction.class.isAssignableFrom(treeClass);
          for (int i = 0; i < keywords.length; i++) {
            // don't bind the last argument to have keyword
            if (keywords[i] == null && treeClass != null && isLetFn && i < keywords.length - 1
                && tree[i] instanceof Variable) {
              setLetBinding(tree[i], tree[i].getId(), treeClass);
            }
          }

          final String idName = id != null ? id.getName() : null;
          // The keyed form carries the keywords array, with nulls at positional slots, and whether
          // positional arguments were mixed in; duplicateIndex is stored for a later
          // errorOnDuplicateKeywords.
          Args args = (keyed ? new Args(tokens, idName, prependSource, appendSource, duplicateIndex, keywords,
              includesUnkeyed, tree) : new Args(tokens, idName, prependSource, appendSource, duplicateIndex, tree));
          return args;
        }
      }
      // Drops the "(" or "," that opened this argument.
      tokens.removeHead();
      Object index = null;
      // "key: value" needs more than two tokens, so a key and colon with nothing after them are
      // parsed as a positional argument.
      if ((tokens.size() > 2) && (tokens.get(1).getToken() == Lex.Token.ASSIGN)) {
        tokenTextKeyword = tokens.peek();
        tokenTextColon = tokens.get(1);
        index = tokens.peek().getToken();
        if (index instanceof Id) {
          // Name keywords use their original expression text; keyword tokens such as if or and are
          // left positional.
          index = ((Id) index).getOriginalExpression();
        } else if (index instanceof Lex.Token) {
          index = null; // some keywords cannot be used to map custom keys,
          // i.e. if, in, then, or, and, else,
          // stop, is, not
        }
      }
      if (index != null) {
        tokens.removeHead(); // keyword
        tokens.removeHead(); // colon "token"
        keyed = true;
        // Only the first repeated keyword is kept: "f(a: 1, a: 2)" records "a", and the error is
        // raised only when a caller invokes errorOnDuplicateKeywords.
        if (!keys.add(index) && duplicateIndex == null) {
          // we track duplicate key index for exception re-throw
          duplicateIndex = index;
        }
        indices.add(String.valueOf(index));
      } else {
        includesUnkeyed = true;
        indices.add(null);
      }
      TNT tnt;
      try {
        // Failures inside an argument are tagged with the function id and argument number.
        tnt = root_expression(tokens);
      } catch (ExpressionRuntimeException oope) {
        throw oope.inParameter(id, param);
      } catch (Exception e) {
        throw new ParseException(e).inTokenText(tokenText)
            .inParameter(id, param);
      }
      final Tree tree = tnt.getTree();
      // A comma is appended to the previous argument's ending, or prepended to this one when no
      // argument precedes it.
      if (separator != null) {
        if (build.size() > 0) {
          build.get(build.size() - 1).appendEnding(separator);
        } else {
          tree.prependBeginning(separator);
        }
        separator = null;
      }
      // There's a weird case where comment can be sandwiched between keyword and equals
      if (tokenTextKeyword != null) {
        // Prepending the colon before the keyword leaves the keyword first, matching the source
        // text.
        tree.prependBeginning(tokenTextColon);
        tree.prependBeginning(tokenTextKeyword);
        tokenTextColon = null;
        tokenTextKeyword = null;
      }
      tokens = tnt.getTokens();
      build.add(tree);
    }
  }

  @Override
  public String toString() {
    // Prints the tree, plus a marker when the parse has no script engine.
    StringBuilder sb = new StringBuilder(String.valueOf(parseTree));
    if (scriptEngine == null) {
      sb.append("[scriptEngine is null]");
    }
    return sb.toString();
  }

  public Structure analyze(StructureBindings bindings) throws ScriptException {
    // Delegates to the tree.
    return parseTree.analyze(bindings);
  }

  public void discover(DiscoveryBindings bindings) throws ScriptException {
    parseTree.discover(bindings);
  }

  /**
   * Both overloads keep only the tree and token list; the trailing operand arguments do not affect
   * the TNT.
   */
  protected <T extends Tree> TNT<T> createTNT(T fn, TokenList tokenList, Args args) {
    return new TNT<T>(fn, tokenList);
  }

  protected <T extends Tree> TNT<T> createTNT(T fn, TokenList tokenList, Tree... args) {
    return new TNT<T>(fn, tokenList);
  }
  
  private static void prependTokensOnBeginning(TNT expression, TokenList tokens) {
    // Walking backwards makes repeated prepends keep source order: tokens [c1, c2] prepend c2 then
    // c1, leaving c1 before c2.
    for (int i = tokens.size() - 1; i >= 0; i--) {
      expression.getTree().prependBeginning(tokens.get(i));
    }
  }
}
