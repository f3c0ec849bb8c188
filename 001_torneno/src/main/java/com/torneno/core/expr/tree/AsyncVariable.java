/*
 * Turns an a!asyncVariable call into a VariableConfig value that a local-variable assignment
 * consumes, instead of a plain result. The argument constructor parses keyword or positional
 * arguments into an AsyncVariableArgumentConfig through the nested Builder, rejecting unknown or
 * repeated keywords. At evaluation, eval0 checks the feature flags and times the call, and doCall
 * only accepts calls sitting exactly at the local-variable assignment depth. It then wraps the
 * value tree for synchronous evaluation or as an AsyncVariableValueTree cached per session and
 * eval path. Dependency settings come from the refresh arguments, and the copy constructors share
 * the parsed config and both services.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.async.AsyncVariableResultsCacheService;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.dynamic.EffectiveInputsOfTree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Functionality for the a!asyncVariable() function.
 *
 * The a!asyncVariable function takes a 'value' argument which
 * should be evaluated asynchronously if asynchronous evaluation is enabled. There are several
 * argument configurations which make it possible to define the asyncVariable
 * function. They can be noted as follows:
 * ${asyncVariable(value, ...)}
 * ${asyncVariable(value: ..., refreshOnReferencedVarChange?:..., refreshOnVarChange?: ...)}
 */
public final class AsyncVariable extends PublicSpecialFunction {
  public static final String FN_NAME = "asyncVariable";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String PARAMETER_VALUE = "value";
  /**
   * Builder.param and getImplicitBindingsForInput lower-case the incoming name with Locale.US
   * before matching, so these constants must stay all lower-case; "refreshOnVarChange" matches the
   * next line.
   */
  private static final String PARAMETER_REFRESH_ON_REFERENCED = "refreshonreferencedvarchange";
  private static final String PARAMETER_REFRESH_VAR_LIST = "refreshonvarchange";
  /**
   * The order here defines positional arguments: the first body entry is value, the second
   * refreshOnReferencedVarChange, the third refreshOnVarChange; getPositionalKeywords and
   * getImplicitBindingsForInput(int) both index this array.
   */
  private static final String[] KEYS =
      new String[] {PARAMETER_VALUE, PARAMETER_REFRESH_ON_REFERENCED, PARAMETER_REFRESH_VAR_LIST};

  /**
   * Each of the three parameters maps to an empty set, so no argument of this function introduces
   * implicit binding ids.
   */
  private static final Map<String, Set<Id>> IMPLICIT_BINDINGS_MAP = createImplicitBindingsMap();

  private static Map<String, Set<Id>> createImplicitBindingsMap() {
    Map<String, Set<Id>> implicitBindingsMap = new HashMap<>();
    implicitBindingsMap.put(PARAMETER_VALUE, Collections.emptySet());
    implicitBindingsMap.put(PARAMETER_REFRESH_ON_REFERENCED, Collections.emptySet());
    implicitBindingsMap.put(PARAMETER_REFRESH_VAR_LIST, Collections.emptySet());
    return implicitBindingsMap;
  }

  private final AsyncVariableResultsCacheService asyncVariableResultsCacheService;
  private final AsyncVariableConfiguration asyncVariableConfiguration;
  /**
   * Not final because setArgumentConfig can replace it after construction; copies made by
   * withChildren or withCastType point at the same config instance.
   */
  private AsyncVariableArgumentConfig argumentConfig;

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public boolean isLetConfiguration() {
    return true;
  }

  /**
   * Used by the factory's no-argument newInstance: no lexical path or context, an empty Args, and
   * a config whose trees are all null, so the value is absent and refreshOnReferencedVarChange
   * defaults to true.
   */
  private AsyncVariable(
      AsyncVariableResultsCacheService asyncVariableResultsCacheService,
      AsyncVariableConfiguration asyncVariableConfiguration) {
    super(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
    argumentConfig = AsyncVariableArgumentConfig.builder().build();
    this.asyncVariableResultsCacheService = asyncVariableResultsCacheService;
    this.asyncVariableConfiguration = asyncVariableConfiguration;
  }

  private AsyncVariable(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Id id,
      Args args,
      AsyncVariableResultsCacheService asyncVariableResultsCacheService,
      AsyncVariableConfiguration asyncVariableConfiguration) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    // Parsing happens eagerly here, so an invalid, duplicate or mixed keyword fails when the node
    // is built; errors are tagged with this node's span and the function id, and any other
    // exception is wrapped first.
    try {
      argumentConfig = processKeywordArgs(args.getKeywords(), args.getBody());
      this.asyncVariableResultsCacheService = asyncVariableResultsCacheService;
      this.asyncVariableConfiguration = asyncVariableConfiguration;
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inFunction(FN_ID);
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
    }
  }

  /**
   * Copies keep the already parsed argument config and the services rather than parsing the
   * arguments again.
   */
  private AsyncVariable(final AsyncVariable copy, final Type castType) {
    super(copy, castType);
    this.argumentConfig = copy.argumentConfig;
    this.asyncVariableResultsCacheService = copy.asyncVariableResultsCacheService;
    this.asyncVariableConfiguration = copy.asyncVariableConfiguration;
  }

  private AsyncVariable(final AsyncVariable copy, final Tree[] body) {
    super(copy, body);
    this.argumentConfig = copy.argumentConfig;
    this.asyncVariableResultsCacheService = copy.asyncVariableResultsCacheService;
    this.asyncVariableConfiguration = copy.asyncVariableConfiguration;
  }

  @Override
  public AsyncVariable withChildren(final Tree[] body) {
    return new AsyncVariable(this, body);
  }

  @Override
  public Tree withCastType(final Type castType) {
    // Returning this when the cast type is unchanged avoids building a new node.
    return sameCastType(castType) ? this : (Tree) new AsyncVariable(this, castType);
  }

  @Override
  public Map<String, Set<Id>> getImplicitBindingsMap() {
    // A fresh LinkedHashMap is returned so callers can change it without touching the shared
    // static map.
    return new LinkedHashMap<>(IMPLICIT_BINDINGS_MAP);
  }

  @Override
  public Set<Id> getImplicitBindingsForInput(String input) {
    // Matching is case-insensitive, so "Value" and "value" give the same set; an unknown name
    // yields an empty set.
    return getImplicitBindingsMap()
        .getOrDefault(input.toLowerCase(Locale.US), Collections.emptySet());
  }

  @Override
  public Set<Id> getImplicitBindingsForInput(int inputIndex) {
    // Indexes 0 to 2 map through KEYS to a parameter name; index 3 or higher yields an empty set.
    return inputIndex < KEYS.length ? getImplicitBindingsForInput(KEYS[inputIndex]) : Collections.emptySet();
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, final Value[] body) {
    // The already-evaluated-arguments path is never supported; evaluation has to go through eval0,
    // which receives the unevaluated trees.
    throw new FunctionException("AsyncVariable function cannot be invoked directly");
  }

  /**
   * Holds the unevaluated argument trees; any of them is null when that argument was not supplied.
   */
  static final class AsyncVariableArgumentConfig {
    private final Tree valueTree;
    private final Tree refreshOnReferencedVarChangeTree;
    private final Tree refreshOnVarsChangedListTree;

    AsyncVariableArgumentConfig(
        Tree valueTree,
        Tree refreshOnReferencedVarChangeTree,
        Tree refreshOnVarsChangedListTree) {
      this.valueTree = valueTree;
      this.refreshOnReferencedVarChangeTree = refreshOnReferencedVarChangeTree;
      this.refreshOnVarsChangedListTree = refreshOnVarsChangedListTree;
    }

    private AsyncVariableArgumentConfig(Builder builder) {
      this.valueTree = builder.valueTree;
      this.refreshOnReferencedVarChangeTree = builder.refreshOnReferencedVarChangeTree;
      this.refreshOnVarsChangedListTree = builder.refreshOnVarsChangedListTree;
    }

    private boolean evalTreeToBoolean(
        Tree tree,
        String keyword,
        EvalPath evalPath,
        AppianScriptContext context,
        boolean defaultValue)
        throws ScriptException {
      // An omitted argument gives the caller's default, e.g. true for
      // refreshOnReferencedVarChange.
      if (tree == null) {
        return defaultValue;
      }
      // A literal such as false is evaluated at the current path, while any other tree is
      // evaluated under the path extended by the keyword and dereferenced before the boolean cast.
      Value<?> value =
          tree.isLiteral()
              ? tree.eval(evalPath, context)
              : tree.eval(evalPath.addKeyword(keyword), context).dereference();
      return Type.BOOLEAN.cast(value, context).booleanValue();
    }

    /**
     * Evaluates the refreshOnReferencedVarChange argument, defaulting to true when it is not
     * given.
     *
     * @param evalPath The eval path containing the AsyncVariable component
     * @return whether the variable refreshes when a referenced variable changes
     */
    private boolean isRefreshOnReferencedVarChange(EvalPath evalPath, AppianScriptContext context)
        throws ScriptException {
      return evalTreeToBoolean(
          refreshOnReferencedVarChangeTree,
          "refreshOnReferencedVarChange",
          evalPath,
          context,
          true);
    }

    private static Builder builder() {
      return new Builder();
    }

    static final class Builder {
      private Tree valueTree;
      private Tree refreshOnReferencedVarChangeTree;
      private Tree refreshOnVarsChangedListTree;

      /**
       * The switch compares the lower-cased name, and each branch checks for a prior value before
       * assigning, so giving "value" twice throws KEYWORD_DUPLICATE on the second call;
       * refreshOnVarChange must also be a variable or a list of variables, and any other name
       * throws KEYWORD_INVALID.
       */
      public Builder param(String param, Tree tree) {
        switch (param.toLowerCase(Locale.US)) {
          case PARAMETER_VALUE:
            assertParamUnset(valueTree, param);
            valueTree = tree;
            break;
          case PARAMETER_REFRESH_ON_REFERENCED:
            assertParamUnset(refreshOnReferencedVarChangeTree, param);
            refreshOnReferencedVarChangeTree = tree;
            break;
          case PARAMETER_REFRESH_VAR_LIST:
            assertParamUnset(refreshOnVarsChangedListTree, param);
            AssertVariableOrListOfVariable.assertVariableOrListOfVariable(tree);
            refreshOnVarsChangedListTree = tree;
            break;
          default:
            throw new ExpressionRuntimeException(ErrorCode.KEYWORD_INVALID, param);
        }
        return this;
      }

      /**
       * A null tree counts as unset, so the check only fires once that parameter already has a
       * tree.
       */
      private static void assertParamUnset(Tree tree, String param) {
        if (tree != null) {
          throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE, param);
        }
      }

      public AsyncVariableArgumentConfig build() {
        return new AsyncVariableArgumentConfig(this);
      }
    }
  }

  /**
   * The returned factory captures both services, so every instance it creates, and every copy of
   * those, uses the same cache service and configuration.
   */
  public static SpecialFactory getSpecialFactory(
      AsyncVariableResultsCacheService asyncVariableResultsCacheService,
      AsyncVariableConfiguration asyncVariableConfiguration) {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new AsyncVariable(asyncVariableResultsCacheService, asyncVariableConfiguration);
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new AsyncVariable(
            null,
            null,
            source,
            id,
            args,
            asyncVariableResultsCacheService,
            asyncVariableConfiguration);
      }
    };
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Deferral builds a new node from the original source and args, so the keyword arguments are
    // parsed again along with the lexical path and context.
    return new AsyncVariable(
        lexicalEvalPath,
        lexicalContext,
        this.source,
        this.id,
        this.args,
        this.asyncVariableResultsCacheService,
        this.asyncVariableConfiguration);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // This check runs before metrics start, so a disabled call records no timing.
    if (!isFunctionEnabled(evalPath)) {
      throw new AppianScriptException("a!asyncVariable() function not enabled");
    }
    final ReevaluationMetrics reevaluationMetrics =
        context.getExpressionEnvironment().getReevaluationMetrics();
    // Start and stop are paired, with stop in the finally block, so the measurement closes even
    // when doCall throws.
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

  /**
   * Checks if the a!asyncVariable() function is enabled, depending on the feature flag
   * configuration.
   *
   * @param evalPath The eval path to current evaluation span
   */
  private boolean isFunctionEnabled(EvalPath evalPath) {
    // && binds tighter than ||: the function is enabled when the general flag is on, or when the
    // internal flag is on and the path is inside a system rule.
    return asyncVariableConfiguration.isSailAsyncVariableFunctionEnabled()
        || asyncVariableConfiguration.isSailAsyncVariableFunctionInternallyEnabled()
            && evalPath.isInsideSysRule();
  }

  /**
   * Do the async function evaluation: only allowed at the local variable level. Wraps the value in
   * an async value tree when async evaluation is enabled and builds a variable config
   *
   * @param evalPath the eval path
   * @param context the app context
   * @return the async value
   */
  private Value<VariableConfig> doCall(EvalPath evalPath, AppianScriptContext context)
      throws ScriptException {
    // The eval state under LocalVariables.EVAL_DEPTH_KEY must equal the current path size, so the
    // call must be exactly at that depth; e.g. a stored depth of 4 with a path of size 5, as when
    // nested inside another call, throws ASYNC_VARIABLE_NOT_ALLOWED, as does a missing depth.
    Optional<Integer> localVariableAssignmentEvalDepth =
        evalPath.getEvalState(LocalVariables.EVAL_DEPTH_KEY);
    if (!localVariableAssignmentEvalDepth.isPresent()
        || evalPath.size() != localVariableAssignmentEvalDepth.get()) {
      throw new ExpressionRuntimeException(ErrorCode.ASYNC_VARIABLE_NOT_ALLOWED);
    }
    // The synchronous branch evaluates the value tree through synchronousEval but still goes
    // through buildConfig, so the result carries the same async-variable marking and dependency
    // settings.
    if (!isAsyncEvaluationEnabled(context, evalPath)) {
      return buildConfig(
          AsyncVariableValueTree.synchronousEval(evalPath, context, null, argumentConfig.valueTree),
          argumentConfig,
          evalPath,
          context);
    }
    // A null cache key throws NullPointerException with this message; eval0 wraps it as an
    // ExpressionRuntimeException.
    String cacheKeyPrefix =
        Objects.requireNonNull(
            context.getCacheKey(),
            "Cannot use async in a context without a unique session identifier");
    // The key joins the session prefix and a 64-bit hash of the eval path string with "-", so two
    // asyncVariable calls at different paths in one session get different cache entries, while
    // re-evaluating the same path reuses its key.
    String evalPathHash = Type.getStringValue(evalPath.toString()).get64BitHash();
    String cacheKey = cacheKeyPrefix + "-" + evalPathHash;
    Tree variableValueTree = argumentConfig.valueTree;
    AsyncVariableValueTree asyncValueTree =
        new AsyncVariableValueTree(
            evalPath,
            context,
            null,
            variableValueTree,
            cacheKey,
            asyncVariableResultsCacheService);
    return buildConfig(asyncValueTree, argumentConfig, evalPath, context);
  }

  /**
   * Uses the value tree and the given argument configuration to populate the configuration for the
   * asyncVariable function.
   *
   * @param valueTree The value that the variable should be set to
   * @param argumentConfig The configuration with all the parsed keyword arguments
   * @return The populated configuration for the async variable function
   * @throws ScriptException if evaluating an argument fails
   */
  private Value<VariableConfig> buildConfig(
      Tree valueTree,
      AsyncVariableArgumentConfig argumentConfig,
      EvalPath evalPath,
      AppianScriptContext context)
      throws ScriptException {
    // isAsyncVariable is set on both the synchronous and the asynchronous outcome.
    VariableConfig.Builder configBuilder =
        VariableConfig.builder().valueTree(valueTree).isAsyncVariable();
    // Dependencies are added after the value tree is set, and working out the refresh flag may
    // evaluate an argument tree.
    handleDependencies(evalPath, context, argumentConfig, configBuilder);
    return configBuilder.buildValue();
  }

  /**
   * We determine if async evaluation is enabled using the following logic:
   *
   * <ol>
   *   <li>In a designer preview (not client eval) return `false`.
   *   <li>In a client evaluation, if force sync mode is enabled for the current context, return`
   *       false`.
   *   <li>In a client evaluation, if the client supports asynchronous evaluation, return `true`.
   *   <li>In a client evaluation, if the client doesn't support asynchronous evaluation, return
   *       `false`.
   * </ol>
   *
   * @param context app context
   * @return true if client supports async evaluation else false
   */
  private boolean isAsyncEvaluationEnabled(AppianScriptContext context, EvalPath evalPath) {
    // When force sync is enabled, we evaluate the tree immediately and just to return the final
    // value to the client
    boolean forceSyncEnabled =
        evalPath.isInsideSysRule()
            ? asyncVariableConfiguration.isSailAsyncVariableFunctionForceSyncBehaviorInternalEnabled()
            : asyncVariableConfiguration
                .isSailAsyncVariableFunctionForceSyncBehaviorDesignerEnabled();
    // Every condition must hold for async evaluation. Short-circuiting means client features are
    // only fetched once the flag, path and SAIL checks have passed.
    // A client that does not report the feature does not evaluate asynchronously.
    return !forceSyncEnabled
        && !evalPath.isAsyncDisabled()
        && context.isSailEvaluation()
        && isClientFeatureEnabled(context
            .getExpressionEnvironment()
            .getSettingsProvider()
            .getClientFeatures(context)
            .get("ASYNC_EVAL"));
  }

  private static boolean isClientFeatureEnabled(Value<?> clientFeature) {
    // A missing feature value counts as false, so such a client is given synchronous evaluation.
    return clientFeature != null && clientFeature.booleanValue();
  }

  private void handleDependencies(
      EvalPath evalPath,
      AppianScriptContext context,
      AsyncVariableArgumentConfig argumentConfig,
      VariableConfig.Builder variableConfigBuilder)
      throws ScriptException {
    // The refresh flag defaults to true when omitted, and it is stored whether or not it adds any
    // dependencies.
    boolean refreshAfterReferencedVarChange =
        argumentConfig.isRefreshOnReferencedVarChange(evalPath, context);
    variableConfigBuilder.refreshAfterReferencedVarChange(refreshAfterReferencedVarChange);
    // Implicit dependencies need both a value tree and the flag; e.g.
    // refreshOnReferencedVarChange: false with refreshOnVarChange: local!a leaves only local!a, as
    // an explicit dependency.
    if (argumentConfig.valueTree != null && refreshAfterReferencedVarChange) {
      variableConfigBuilder.implicitDependencies(
          EffectiveInputsOfTree.findEffectiveInputs(context, argumentConfig.valueTree));
    }
    // Explicit dependencies come from refreshOnVarChange regardless of the refresh flag.
    if (argumentConfig.refreshOnVarsChangedListTree != null) {
      variableConfigBuilder.explicitDependencies(
          EffectiveInputsOfTree.findEffectiveInputs(
              context, argumentConfig.refreshOnVarsChangedListTree));
    }
  }

  private AsyncVariableArgumentConfig processKeywordArgs(String[] keywords, Tree[] body) {
    // With no body, every argument tree stays null, just as in the factory's no-argument
    // constructor.
    if (body == null) {
      return AsyncVariableArgumentConfig.builder().build();
    }
    // A null keywords array means every argument was positional and names are taken from KEYS;
    // otherwise the given names are used, with null entries marking positional arguments.
    String[] defaultKeywords = keywords;
    if (defaultKeywords == null) {
      defaultKeywords = getPositionalKeywords(body);
    }
    return getArgumentConfig(defaultKeywords, body);
  }

  private String[] getPositionalKeywords(Tree[] body) {
    // At most three positional arguments pass the count check; e.g. two arguments give the names
    // value and refreshonreferencedvarchange.
    ParameterCountException.check(body, 0, KEYS.length);
    int length = body.length;
    String[] positionalKeywords = new String[length];
    System.arraycopy(KEYS, 0, positionalKeywords, 0, length);
    return positionalKeywords;
  }

  private AsyncVariableArgumentConfig getArgumentConfig(String[] keywords, Tree[] body) {
    AsyncVariableArgumentConfig.Builder argumentConfigBuilder =
        AsyncVariableArgumentConfig.builder();
    // keywords[i] names body[i]; a null name means a positional argument was mixed with keyword
    // ones, which is rejected.
    for (int i = 0; i < keywords.length; i++) {
      if (keywords[i] == null) {
        throw new ExpressionRuntimeException(
            ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, "asyncVariable");
      }
      argumentConfigBuilder.param(keywords[i], body[i]);
    }
    return argumentConfigBuilder.build();
  }

  /**
   * Package-private setter that replaces the parsed config after construction; copies made earlier
   * keep their own reference.
   */
  void setArgumentConfig(AsyncVariableArgumentConfig config) {
    this.argumentConfig = config;
  }
}
