package com.torneno.core.expr.tree.match;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.util.BundleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Special function implementation of the match function, implemented to support lazy evaluation.
 * The syntax of the match function is:
 *
 * match(value: any,
 *       equals: any, whenTrue: boolean, then: any, default: any): any
 *
 * @see Matcher
 */
public final class Match extends PublicSpecialFunction {

  /**
   * The function is registered under this name and id, so expressions call it as match.
   */
  public final static String FN_NAME = "match";
  public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * This is the implicit variable for the whenTrue, then and default arguments. It is declared in
   * IMPLICIT_BINDINGS_MAP.
   */
  public final static Id VALUE_VARIABLE_ID = new Id(Domain.FV, "value");

  /**
   * Keywords are kept lowercase because every comparison lowercases the supplied keyword first. As
   * a result, whenTrue, WHENTRUE and whentrue all match.
   */
  private static final String MATCH_VALUE_KEYWORD = "value";
  private static final String DEFAULT_VALUE_KEYWORD = "default";
  private static final String WHEN_EQUALS_KEYWORD = "equals";
  private static final String WHEN_TRUE_KEYWORD = "whentrue";
  private static final String THEN_KEYWORD = "then";

  private static final Set<Id> SHARED_IMPLICIT_BINDINGS = Collections.singleton(VALUE_VARIABLE_ID);

  private static final Map<String, Set<Id>> IMPLICIT_BINDINGS_MAP;

  static {
    // These keys must stay in step with keywordHasFvValueBinding. The equals and value arguments
    // are left out, so they get no implicit value binding.
    Map<String, Set<Id>> builder = new HashMap<>();
    builder.put(WHEN_TRUE_KEYWORD, SHARED_IMPLICIT_BINDINGS);
    builder.put(THEN_KEYWORD, SHARED_IMPLICIT_BINDINGS);
    builder.put(DEFAULT_VALUE_KEYWORD, SHARED_IMPLICIT_BINDINGS);
    IMPLICIT_BINDINGS_MAP = Collections.unmodifiableMap(builder);
  }

  private static final String VALIDATE_MATCH_BUNDLE = "text.java.com.torneno.core.expr.fn.match.validate_match";
  private static final String ERROR_NO_KEYWORDS = "error.match.noKeywords";
  private static final String ERROR_MISSING_THEN = "error.match.missingThen";
  private static final String ERROR_UNMATCHED_VALUE = "error.match.unmatchedValue";
  private static final String ERROR_MISSING_PARAMETER = "error.match.missingParameter";
  private static final String ERROR_MISSING_THEN_PRECEDENT = "error.match.missingThenPrecedent";
  private static final String ERROR_MULTIPLE_PARAMETER = "error.match.multipleParameter";

  private static final Object[] VALUE_KEYWORD_MSG_PARAMETER = new Object[] { MATCH_VALUE_KEYWORD };
  /**
   * The camel-case whenTrue is the spelling shown in messages. The lowercase constant is used only
   * for matching.
   */
  private static final Object[] MISSING_THEN_MSG_PARAMETERS = new Object[] { WHEN_EQUALS_KEYWORD, "whenTrue",
      THEN_KEYWORD };
  private static final Object[] DEFAULT_KEYWORD_MSG_PARAMETER = new Object[] { DEFAULT_VALUE_KEYWORD };

  /**
   * This is parsed once per instance. Argument errors are only recorded here and are thrown when
   * the call is evaluated, so an invalid match call still builds a tree.
   */
  private final ArgumentConfig argumentConfig;

  /**
   * This is the factory's no-argument instance. It has empty args and a config with no error and
   * no match value, so evaluating it yields a null value.
   */
  private Match() {
    super(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    this.argumentConfig = ArgumentConfig.builder().build();
  }

  private Match(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    // Parse failures are tagged with this call's span and function id, so the error points at this
    // match call.
    try {
      this.argumentConfig = processArgs(args.getKeywords(), args.getBody());
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inFunction(FN_ID);
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
    }
  }

  private Match(Match copy, Type castType) {
    super(copy, castType);
    this.argumentConfig = copy.argumentConfig;
  }

  /**
   * This reuses the copy's parsed config instead of reparsing body. Matching keeps using the trees
   * captured when the config was built.
   */
  private Match(Match copy, Tree[] body) {
    super(copy, body);
    this.argumentConfig = copy.argumentConfig;
  }

  @Override
  public Match withChildren(Tree[] body) {
    return new Match(this, body);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // The measurement is stopped in finally, so a failing match still closes its FUNCTION metric.
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
    try {
      return doCall(evalPath, context);
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inFunction(FN_ID);
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
    }
  }

  @Override
  public boolean supportsDuplicateKeywords() {
    return true;
  }

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Map<String, Set<Id>> getImplicitBindingsMap() {
    return IMPLICIT_BINDINGS_MAP;
  }

  @Override
  public Set<Id> getImplicitBindingsForInput(String input) {
    // The input is lowercased to match the map keys. Any other keyword, including equals and
    // value, gets an empty set.
    return getImplicitBindingsMap().getOrDefault(input.toLowerCase(), Collections.emptySet());
  }

  /**
   * The ids of the arguments as rule inputs, one per body tree and named by its keyword; an
   * argument without a keyword has a null id.
   */
  public Id[] getParameterIds() {
    String[] keywords = getKeywords();
    Tree[] body = getBody();
    Id[] parameterIds = new Id[body.length];
    for (int i = 0; i < body.length; i++) {
      String keyword = keywords != null && keywords.length > i ? keywords[i] : null;
      parameterIds[i] = keyword == null ? null : new Id(Domain.RI, keyword);
    }
    return parameterIds;
  }

  @Override
  public Tree withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new Match(this, castType);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree[] body = getBody();
    if (body == null) {
      return;
    }

    // Keywords may be shorter than body. Positions past the end have no keyword and get no value
    // binding.
    int l = body.length;
    for (int i = 0; i < l; ++i) {
      Tree t = body[i];
      String keyword = getKeywords() != null && getKeywords().length > i ? getKeywords()[i] : null;
      // Each argument is discovered in its own child scope, so the placeholder value binding does
      // not leak between arguments. Invalid UUIDs found in that scope are copied up to the
      // caller's bindings.
      DiscoveryBindings localBindings = Discovery.createChildBindings(bindings, Domain.FV);
      if (keyword != null && keywordHasFvValueBinding(keyword)) {
        localBindings.set(VALUE_VARIABLE_ID, Structure.unknown());
      }
      t.discover(localBindings);
      for (String invalidUuid : localBindings.getInvalidUUID()) {
        bindings.invalidUUID(invalidUuid);
      }
    }
    bindings.evaluable(id, null, TokenText.getLine(source));
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Arguments evaluated up front would defeat lazy evaluation, so this path always fails. Calls
    // instead go through eval0, which holds the unevaluated trees.
    throw FunctionException.create(FN_ID, "Function cannot be invoked directly", null);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilding with the lexical path and context reparses args, which gives a fresh
    // ArgumentConfig.
    return new Match(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected <T> void performPostVisitActions(TreeVisitor<T> treeVisitor) {
    treeVisitor.postVisitActions(this);
  }

  /**
   * A null keyword anywhere, or no keyword array with a nonempty body, makes the whole call an
   * error, because positional arguments are not accepted. Otherwise keywords are handled in
   * argument order, and only the first error found is kept.
   */
  private ArgumentConfig processArgs(String[] keywords, Tree[] body) {
    ArgumentConfigBuilder argumentConfigBuilder = ArgumentConfig.builder();
    if (body.length != 0 && (keywords == null || Arrays.stream(keywords).anyMatch(Objects::isNull))) {
      argumentConfigBuilder.setExceptionKeyIfNotPresent(ERROR_NO_KEYWORDS);
      argumentConfigBuilder.setExceptionParametersIfNotPresent(new Object[0]);
    } else {
      List<WhenData> whens = new ArrayList<>();
      if (keywords != null) {
        for (int i = 0; i < keywords.length; i++) {
          String keyword = keywords[i];
          Tree tree = body[i];
          processKeyword(argumentConfigBuilder, whens, i, keyword, tree);
        }
      }
      checkForInvalidParameters(argumentConfigBuilder, whens);
    }
    return argumentConfigBuilder.build();
  }

  /**
   * Checks run in priority order: a trailing when with no then, then a missing value, then a
   * missing default. Default is required. For example, value: x, equals: 1, then: "a" fails with
   * the missing-parameter message naming default.
   */
  private void checkForInvalidParameters(ArgumentConfigBuilder argumentConfigBuilder, List<WhenData> whens) {
    // If there is a when without a following then
    if (!whens.isEmpty()) {
      argumentConfigBuilder.setExceptionKeyIfNotPresent(ERROR_MISSING_THEN);
      argumentConfigBuilder.setExceptionParametersIfNotPresent(MISSING_THEN_MSG_PARAMETERS);
    } else if (argumentConfigBuilder.getMatchValue() == null) {
      argumentConfigBuilder.setExceptionKeyIfNotPresent(ERROR_MISSING_PARAMETER);
      argumentConfigBuilder.setExceptionParametersIfNotPresent(VALUE_KEYWORD_MSG_PARAMETER);
    } else if (argumentConfigBuilder.getDefaultValue() == null) {
      argumentConfigBuilder.setExceptionKeyIfNotPresent(
          ERROR_MISSING_PARAMETER);
      argumentConfigBuilder.setExceptionParametersIfNotPresent(DEFAULT_KEYWORD_MSG_PARAMETER);
    }
  }

  /**
   * Whens accumulate until the next then, and every pending when is paired with that then. For
   * example, value at 0, equals at 1, equals at 2 and then at 3 give two cases that share then
   * index 3. Keywords other than the five handled here are ignored.
   */
  private void processKeyword(ArgumentConfigBuilder argumentConfigBuilder, List<WhenData> whens,
                              int position, String keyword, Tree tree) {
    switch (keyword.toLowerCase()) {
      case MATCH_VALUE_KEYWORD:
        argumentConfigBuilder.setMatchValue(tree);
        break;
      case DEFAULT_VALUE_KEYWORD:
        // A default that arrives while whens are pending leaves those whens without a then. They
        // are reported here and dropped.
        if (!whens.isEmpty()) {
          argumentConfigBuilder.setExceptionKeyIfNotPresent(
              ERROR_MISSING_THEN);
          argumentConfigBuilder.setExceptionParametersIfNotPresent(MISSING_THEN_MSG_PARAMETERS);
        }
        whens.clear();
        argumentConfigBuilder.setDefaultValue(tree);
        break;
      case WHEN_EQUALS_KEYWORD:
      case WHEN_TRUE_KEYWORD:
        whens.add(new WhenData(keyword, tree, position));
        break;
      case THEN_KEYWORD:
        // Position is 0-based, so position + 1 is the 1-based argument number shown in the
        // message. A then at position 0 is reported as argument 1.
        if (whens.isEmpty()) {
          argumentConfigBuilder.setExceptionKeyIfNotPresent(
              ERROR_MISSING_THEN_PRECEDENT);
          argumentConfigBuilder.setExceptionParametersIfNotPresent(
              new Object[] { THEN_KEYWORD, WHEN_EQUALS_KEYWORD, "whenTrue", position + 1 });
        }
        for (WhenData whenData : whens) {
          argumentConfigBuilder.addCase(createMatchCase(whenData, tree, position));
        }
        whens.clear();
        break;
    }
  }

  private MatchCase createMatchCase(WhenData whenData, Tree then, int thenIndex) {
    MatchCaseType matchCaseType = getMatchCaseTypeFromKeyword(whenData.keyword.toLowerCase());
    return new MatchCase(matchCaseType, whenData.whenTree, whenData.index, then, thenIndex);
  }

  /**
   * Only equals and whentrue reach this method, because only they are added to whens.
   */
  private MatchCaseType getMatchCaseTypeFromKeyword(String keyword) {
    switch (keyword.toLowerCase()) {
      case WHEN_EQUALS_KEYWORD:
        return MatchCaseType.VALUE_EQUALITY;
      case WHEN_TRUE_KEYWORD:
        return MatchCaseType.BOOLEAN_CONDITION;
      default:
        throw new IllegalArgumentException("No match case type found for keyword: " + keyword);
    }
  }

  private Value doCall(EvalPath evalPath, AppianScriptContext context)
      throws ScriptException, ExpressionRuntimeException {

    // When there is no context, messages are looked up in Locale.US.
    ResourceBundle bundle = BundleUtils.getBundle(
        VALIDATE_MATCH_BUNDLE,
        context == null ? Locale.US : context.getLocale());

    // Errors recorded during parsing are thrown here, on every evaluation, before any argument is
    // evaluated.
    if (argumentConfig.getExceptionKey() != null) {
      throw new ExpressionRuntimeException(
          BundleUtils.getText(bundle, argumentConfig.getExceptionKey(), argumentConfig.getExceptionParameters()));
    }

    // Only the no-argument instance reaches this point. Every processArgs path that lacks a value
    // also records an error, which is thrown above.
    if (argumentConfig.getMatchValue() == null) {
      return Type.NULL.nullValue();
    }

    // The value is evaluated exactly once and reused for case matching and the value binding.
    Value valueToMatch = argumentConfig.getMatchValue().eval(evalPath.addKeyword(MATCH_VALUE_KEYWORD), context);

    Optional<MatchCase> optionalMatchCase = argumentConfig.getMatcher().match(valueToMatch, evalPath, context);
    if (optionalMatchCase.isPresent()) {
      MatchCase matchCase = optionalMatchCase.get();
      // Here the value binding wraps only the chosen then.
      AppianScriptContext contextWithFvValueBinding = getContextWithFvValueBinding(context, valueToMatch);

      return matchCase.evalThen(evalPath, contextWithFvValueBinding);

    } else {
      // No case matched. The message includes the value's text form.
      throw new ExpressionRuntimeException(
          BundleUtils.getText(bundle, ERROR_UNMATCHED_VALUE, new Object[] { valueToMatch.toString(context) }));
    }
  }

  /**
   * This must agree with the keys of IMPLICIT_BINDINGS_MAP.
   */
  private boolean keywordHasFvValueBinding(String keyword) {
    String lowerCaseKeyword = keyword.toLowerCase();
    return lowerCaseKeyword.equals(WHEN_TRUE_KEYWORD) || lowerCaseKeyword.equals(
        THEN_KEYWORD) || lowerCaseKeyword.equals(
            DEFAULT_VALUE_KEYWORD);
  }

  /**
   * This builds a new context whose parent is context and binds only VALUE_VARIABLE_ID there,
   * instead of adding the binding to context itself.
   */
  public static AppianScriptContext getContextWithFvValueBinding(AppianScriptContext context, Value value) {
    return AppianScriptContextBuilder.init().parent(context).bindings(new AppianBindings(VALUE_VARIABLE_ID, value))
        .build();
  }

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new Match();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Match(null, null, source, id, args);
      }
    };
  }

  /**
   * An immutable holder for properties read from the arguments of a match
   * function call that are necessary for further processing during evaluation
   */
  private static final class ArgumentConfig {
    private final Tree matchValue;
    private final Tree defaultValue;
    private final Matcher matcher;
    private final String exceptionKey;
    private final Object[] exceptionParameters;

    /**
     * The matcher gets the cases in the order their then arguments appear, plus the default tree.
     * The default tree may be null when an error was recorded.
     */
    public ArgumentConfig(ArgumentConfigBuilder builder) {
      this.matchValue = builder.getMatchValue();
      this.defaultValue = builder.getDefaultValue();
      this.exceptionKey = builder.getExceptionKey();
      this.exceptionParameters = builder.getExceptionParameters();
      this.matcher = Matcher.fromMatchCases(builder.getCases(), this.defaultValue);
    }

    public Tree getDefaultValue() {
      return defaultValue;
    }

    public Tree getMatchValue() {
      return matchValue;
    }

    public Matcher getMatcher() {
      return matcher;
    }

    public String getExceptionKey() {
      return exceptionKey;
    }

    public Object[] getExceptionParameters() {
      return exceptionParameters;
    }

    public static ArgumentConfigBuilder builder() {
      return new ArgumentConfigBuilder();
    }
  }

  /**
   * Builder for ArgumentConfig which allows for incrementally updating
   * properties as the Match constructor parses the keywords/trees
   */
  private static final class ArgumentConfigBuilder {
    private Tree matchValue;
    /**
     * A LinkedList keeps the cases in the order they are added. That order follows the then
     * arguments, and within one then it follows the when arguments.
     */
    private List<MatchCase> cases = new LinkedList<>();
    private Tree defaultValue;
    private String exceptionKey;
    private Object[] exceptionParameters;

    /**
     * Returns the match value
     * @return the tree holding the match value, or null if
     * it has not yet been set
     */
    public Tree getMatchValue() {
      return matchValue;
    }

    /**
     * Sets the match value for matching on
     * @param matchValue the match value's tree
     * @return this ArgumentConfigBuilder for call chaining
     */
    public ArgumentConfigBuilder setMatchValue(Tree matchValue) {
      // A repeated value keyword records an error, but the later tree still replaces the earlier
      // one.
      if (this.matchValue != null) {
        setExceptionKeyIfNotPresent(ERROR_MULTIPLE_PARAMETER);
        setExceptionParametersIfNotPresent(VALUE_KEYWORD_MSG_PARAMETER);
      }
      this.matchValue = matchValue;
      return this;
    }

    /**
     * Retrieves the current list of MatchCases held by this builder
     * @return the list of MatchCases held in this builder
     */
    public List<MatchCase> getCases() {
      return cases;
    }

    /**
     * Adds a MatchCase to the list of matchers to be evaluated during evaluation
     * @param matchCase the new MatchCase to add to the match list
     * @return this ArgumentConfigBuilder for call chaining
     */
    public ArgumentConfigBuilder addCase(MatchCase matchCase) {
      this.cases.add(matchCase);
      return this;
    }

    /**
     * Retrieves the tree for the default value if present
     * @return the tree for the default value, or null if one has not been set yet
     */
    public Tree getDefaultValue() {
      return defaultValue;
    }

    /**
     * Sets a tree for the default value to be evaluated if no previous case conditions
     * are met
     * @param defaultValue the new default value's tree
     * @return this ArgumentConfigBuilder for call chaining
     */
    public ArgumentConfigBuilder setDefaultValue(Tree defaultValue) {
      // A repeated default records an error, but the later tree still replaces the earlier one.
      if (this.defaultValue != null) {
        setExceptionKeyIfNotPresent(ERROR_MULTIPLE_PARAMETER);
        setExceptionParametersIfNotPresent(DEFAULT_KEYWORD_MSG_PARAMETER);
      }
      this.defaultValue = defaultValue;
      return this;
    }

    /**
     * Sets the exception key name if one is not currently present in the builder
     * @param key
     * @return this ArgumentConfigBuilder for call chaining
     */
    public ArgumentConfigBuilder setExceptionKeyIfNotPresent(String key) {
      // The first error wins, so later errors that follow from it do not hide the original
      // problem. Keys and parameters are always set as a pair, which keeps them consistent.
      if (this.exceptionKey == null) {
        this.exceptionKey = key;
      }
      return this;
    }

    /**
     * Sets the exception message parameters if they are not currently present in the builder
     * @param parameters
     * @return this ArgumentConfigBuilder for call chaining
     */
    public ArgumentConfigBuilder setExceptionParametersIfNotPresent(Object[] parameters) {
      if (this.exceptionParameters == null) {
        this.exceptionParameters = parameters;
      }
      return this;
    }

    /**
     * @return the exception key value used to construct an ExpressionRuntimeException,
     * or null if none has been set yet
     */
    public String getExceptionKey() {
      return this.exceptionKey;
    }

    /**
     * @return the exception message parameters used to construct an
     * ExpressionRuntimeException, or null if none have been set yet
     */
    public Object[] getExceptionParameters() {
      return this.exceptionParameters;
    }

    /**
     * Constructs a new instance of ArgumentConfig with the values gathered in
     * this builder
     * @return a newly initialized ArgumentConfig instance
     */
    public ArgumentConfig build() {
      return new ArgumentConfig(this);
    }
  }

  /**
   * A simple data holder for when keywords and their associated trees, along with
   * the index of the when keyword in the function call's arguments. This is used
   * to group (potentially out of order) when keywords in the match function call
   * that should evaluate to the same value into MatchCases
   */
  private static final class WhenData {
    public final String keyword;
    public final Tree whenTree;
    public final int index;

    private WhenData(String keyword, Tree whenTree, int index) {
      this.keyword = keyword;
      this.whenTree = whenTree;
      // This is the 0-based position of the when argument among all arguments.
      this.index = index;
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
