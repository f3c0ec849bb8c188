/*
 * Implements the refreshVariable special function, which describes how a local variable is
 * refreshed rather than producing a plain value. At construction, keyword or positional arguments
 * are sorted into preparsed trees by ArgumentConfig. Duplicate keywords, unknown keywords and bad
 * argument shapes are rejected at that point. Evaluation is allowed only when the path size equals
 * the depth that LocalVariables stored in the eval state. It then evaluates the boolean options
 * and the refreshAfter options and packs them, with the unevaluated value and refreshInterval
 * trees, into a VariableConfig value. Discovery binds FV-domain ids inside the refreshInterval and
 * value arguments, and the parsed refreshAfter options are kept on the instance for reuse between
 * evaluations.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.dynamic.EffectiveInputsOfTree;
import com.torneno.core.expr.fn.info.Null;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The main entry point for this is consuming this class is getSpecialFactory(). It enables consumers to create non-evaluated versions of the
 * refreshVariable function or fully evaluated - attached to the EvalPath and AppianScriptContext of interest - versions of the refreshVariable function.
 */
public final class RefreshVariable extends PublicSpecialFunction {
  public static final String FN_NAME = "refreshVariable";
  /**
   * Used in the token text and Args of the no-argument instance, and in every inFunction call that
   * tags errors raised by this function.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * The order matters: positional argument i is read as KEYS[i], so three positional arguments
   * mean value, refreshAlways and refreshInterval. getImplicitBindingsForInput(int) and discover
   * also rely on this order when keywords are absent.
   */
  private static final String[] KEYS = new String[] { "value", "refreshAlways", "refreshInterval", "refreshOnReferencedVarChange", "refreshOnVarChange", "refreshAfter",
      "refreshAlwaysExceptSaveMode" };
  /**
   * Bound as a local inside the refreshInterval argument during discovery, and listed as that
   * argument's implicit binding.
   */
  public static final Id FV_VALUE_ID = new Id(Domain.FV, "value");
  /**
   * Bound as a local only inside the value argument during discovery; IMPLICIT_BINDINGS_MAP does
   * not list it.
   */
  static final Id FV_PREVIOUS_VALUE_ID = new Id(Domain.FV, "previousValue");
  /**
   * Must stay declared after FV_VALUE_ID: static fields initialize in textual order, and
   * createImplicitBindingsMap reads FV_VALUE_ID, which would still be null if declared later.
   */
  private final static Map<String, Set<Id>> IMPLICIT_BINDINGS_MAP = createImplicitBindingsMap();
  private static final int SECONDS_PER_MINUTE = 60;

  /**
   * Keys are stored lower-case, so callers must lower-case the input before lookup. Only
   * refreshinterval carries a binding; every other argument maps to an empty set.
   */
  private static Map<String, Set<Id>> createImplicitBindingsMap() {
    Map<String, Set<Id>> implicitBindingsMap = new LinkedHashMap<>();
    implicitBindingsMap.put("value", Collections.<Id> emptySet());
    implicitBindingsMap.put("refreshalways", Collections.<Id> emptySet());
    implicitBindingsMap.put("refreshinterval", Collections.singleton(FV_VALUE_ID));
    implicitBindingsMap.put("refreshonreferencedvarchange", Collections.<Id> emptySet());
    implicitBindingsMap.put("refreshonvarchange", Collections.<Id> emptySet());
    implicitBindingsMap.put("refreshafter", Collections.<Id> emptySet());
    implicitBindingsMap.put("refreshalwaysexceptsavemode", Collections.<Id> emptySet());
    return implicitBindingsMap;
  }

  /**
   * Quoted, comma-joined option names for error messages. With the two options shown this gives
   * "RECORD_ACTION", "EXTERNAL_REACTION" (each name in quotes) inside system rules.
   */
  private final static String VALID_SYSTEM_REFRESH_AFTER_OPTIONS = Arrays.stream(RefreshAfterOption.values())
      .map(option -> "\"" + option.name() + "\"")
      .collect(Collectors.joining(", "));
  /**
   * The same list without system-only options, used outside system rules; with the options shown
   * it is just "RECORD_ACTION" in quotes.
   */
  private final static String VALID_NON_SYSTEM_REFRESH_AFTER_OPTIONS = Arrays.stream(RefreshAfterOption.values())
      .filter(option -> !option.isSystemOnly())
      .map(option -> "\"" + option.name() + "\"")
      .collect(Collectors.joining(", "));

  // RECORD ACTION is allowed in all environments.
  // EXTERNAL_REACTION is only allowed inside system rules.
  enum RefreshAfterOption {
    /**
     * The two-argument constructor leaves the metric empty, so EXTERNAL_REACTION has no metric,
     * while RECORD_ACTION carries a metric name. The boolean marks options that are accepted only
     * inside a system rule.
     */
    RECORD_ACTION(UiSourceBindings.FLOW_REFRESH_AFTER_RECORD_ACTION, false, "localVariables.refresh.after.recordAction"), EXTERNAL_REACTION(UiSourceBindings.FLOW_REFRESH_AFTER_EXTERNAL_REACTION, true);

    private final Id id;
    private final boolean systemOnly;
    private final Optional<String> metric;

    RefreshAfterOption(Id id, boolean systemOnly) {
      this.id = id;
      this.systemOnly = systemOnly;
      this.metric = Optional.empty();
    }

    RefreshAfterOption(Id id, boolean systemOnly, String metric) {
      this.id = id;
      this.systemOnly = systemOnly;
      this.metric = Optional.of(metric);
    }

    public Id getId() {
      return id;
    }

    public boolean isSystemOnly() {
      return systemOnly;
    }


    public Optional<String> getMetric() {
      return metric;
    }
  }

  /**
   * The no-argument newInstance builds an instance with empty Args and an all-default config. The
   * three-argument form parses the given args without a lexical path or context; defer0 later
   * supplies those.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      public SpecialFunction newInstance() {
        return new RefreshVariable();
      }

      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new RefreshVariable(null, null, source, id, args);
      }
    };
  }

  @Override
  public boolean supportsKeywords() {
    // Keyword arguments are read back through args.getKeywords() in the constructor and through
    // getKeywords() in discover.
    return true;
  }

  @Override
  public boolean isLetConfiguration() {
    return true;
  }

  // Set during evaluation
  private Set<RefreshAfterOption> refreshAfterInputs = null;

  // Initial state
  private final ArgumentConfig argumentConfig;

  /**
   * Holds the preparsed argument trees and evaluates them.
   */
  private static final class ArgumentConfig {
    /**
     * Each tree is null when its keyword was not supplied. The evaluation helpers below then fall
     * back to a per-option default.
     */
    private final Tree valueTree;
    private final Tree refreshAlwaysTree;

    /**
     * Note: refreshIntervalTree needs to be evaluated in evaluation path, not inner evaluation path.
     */
    private final Tree refreshIntervalTree;
    private final Tree refreshOnReferencedVarChangeTree;
    private final Tree refreshOnVarChangeTree;
    private final Tree refreshAfterTree;
    private final Tree refreshAlwaysExceptSaveModeTree;

    /**
     * Shape checks run as each tree is set, so malformed arguments fail when the function is
     * constructed, before any evaluation.
     */
    private static final class ArgumentConfigBuilder {

      private Tree valueTree;
      private Tree refreshAlwaysTree;

      /**
       * Note: refreshIntervalTree needs to be evaluated in evaluation path, not inner evaluation path.
       */
      private Tree refreshIntervalTree;
      private Tree refreshOnReferencedVarChangeTree;
      private Tree refreshOnVarChangeTree;
      private Tree refreshAfterTree;
      private Tree refreshAlwaysExceptSaveModeTree;


      /**
       * Populate the builder for the denoted keyword and associated tree. Intentionally does not support duplicate keywords. That is, a keyword will
       * throw an exception if it has already been set.
       */
      public ArgumentConfigBuilder param(String param, Tree tree) {
        // Lower-casing makes keywords case-insensitive, so "Value" and "value" count as the same
        // keyword and together raise KEYWORD_DUPLICATE. The error still reports the spelling that
        // was given.
        switch (param.toLowerCase()) {
          case "value":
            assertParamUnset(valueTree, param);

            return valueTree(tree);
          case "refreshalways":
            assertParamUnset(refreshAlwaysTree, param);

            return refreshAlwaysTree(tree);
          case "refreshinterval":
            assertParamUnset(refreshIntervalTree, param);

            return refreshIntervalTree(tree);
          case "refreshonreferencedvarchange":
            assertParamUnset(refreshOnReferencedVarChangeTree, param);

            return refreshOnReferencedVarChangeTree(tree);
          case "refreshonvarchange":
            assertParamUnset(refreshOnVarChangeTree, param);

            return refreshOnVarChangeTree(tree);
          case "refreshafter":
            assertParamUnset(refreshAfterTree, param);

            return refreshAfterTree(tree);
          case "refreshalwaysexceptsavemode":
            assertParamUnset(refreshAlwaysExceptSaveModeTree, param);

            return refreshAlwaysExceptSaveModeTree(tree);
          default:
            // Any keyword outside the seven known ones is rejected here with the name as supplied.
            throw new ExpressionRuntimeException(ErrorCode.KEYWORD_INVALID, param);
        }
      }

      private ArgumentConfigBuilder valueTree(Tree tree) {
        this.valueTree = tree;

        return this;
      }

      private ArgumentConfigBuilder refreshAlwaysTree(Tree tree) {
        this.refreshAlwaysTree = tree;

        return this;
      }

      private ArgumentConfigBuilder refreshIntervalTree(Tree tree) {
        this.refreshIntervalTree = tree;

        return this;
      }

      private ArgumentConfigBuilder refreshOnReferencedVarChangeTree(Tree tree) {
        this.refreshOnReferencedVarChangeTree = tree;

        return this;
      }

      private ArgumentConfigBuilder refreshOnVarChangeTree(Tree tree) {
        // The check runs before the tree is stored, so an invalid tree never reaches the config.
        AssertVariableOrListOfVariable.assertVariableOrListOfVariable(tree);
        this.refreshOnVarChangeTree = tree;

        return this;
      }

      private ArgumentConfigBuilder refreshAfterTree(Tree tree) {
        // A list is checked element by element, so a list of a literal string and a variable
        // passes, but a function call, at the top level or inside a list, fails with
        // CANNOT_USE_DYNAMIC_LV_REFRESH_AFTER_VALUE.
        if (tree instanceof ListAtIndices) {
          for (Tree subtree : tree.getBody()) {
            assertLiteralNullOrVariable(subtree);
          }
        } else {
          assertLiteralNullOrVariable(tree);
        }
        this.refreshAfterTree = tree;

        return this;
      }

      private ArgumentConfigBuilder refreshAlwaysExceptSaveModeTree(Tree tree) {
        this.refreshAlwaysExceptSaveModeTree = tree;

        return this;
      }

      /**
       * Accepts literals, null (recognized by the Null function ID) and variables.
       */
      private static void assertLiteralNullOrVariable(Tree tree) {
        final Id id = tree.getId();
        // A tree passes when it is a literal, a Null call or a Variable; anything else throws.
        if (!tree.isLiteral() && !Null.FN_ALTERNATIVE_ID.equals(id) && !(tree instanceof Variable)) {
          throw new ExpressionRuntimeException(ErrorCode.CANNOT_USE_DYNAMIC_LV_REFRESH_AFTER_VALUE, "{");
        }
      }

      private static void assertParamUnset(Tree tree, String param) {
        if (tree != null) {
          throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE, param);
        }
      }

      /**
       * Copies the trees into the final fields of an ArgumentConfig; unset keywords stay null.
       */
      public ArgumentConfig build() {
        return new ArgumentConfig(this);
      }
    }

    private ArgumentConfig(ArgumentConfigBuilder builder) {
      this.valueTree = builder.valueTree;
      this.refreshAlwaysTree = builder.refreshAlwaysTree;
      this.refreshIntervalTree = builder.refreshIntervalTree;
      this.refreshOnReferencedVarChangeTree = builder.refreshOnReferencedVarChangeTree;
      this.refreshOnVarChangeTree = builder.refreshOnVarChangeTree;
      this.refreshAfterTree = builder.refreshAfterTree;
      this.refreshAlwaysExceptSaveModeTree = builder.refreshAlwaysExceptSaveModeTree;
    }

    private static ArgumentConfigBuilder builder() {
      return new ArgumentConfigBuilder();
    }

    /**
     * A null tree returns the default without evaluating anything. A literal is evaluated on the
     * path as given. Any other tree is evaluated with the keyword added to the path and
     * dereferenced before the boolean cast.
     */
    private boolean evalTreeToBoolean(Tree tree, String keyword, EvalPath evalPath, AppianScriptContext context, boolean defaultBoolean) throws ScriptException {
      if (tree == null) {
        return defaultBoolean;
      }
      if (tree.isLiteral()) {
        return Type.BOOLEAN.cast(tree.eval(evalPath, context), context).booleanValue();
      }
      return Type.BOOLEAN.cast(tree.eval(evalPath.addKeyword(keyword), context).dereference(), context).booleanValue();
    }

    private boolean isRefreshAlways(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
      // Defaults to false, so an absent refreshAlways never forces a refresh.
      return evalTreeToBoolean(refreshAlwaysTree, "refreshAlways", evalPath, context, false);
    }

    private boolean isRefreshOnReferencedVarChange(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
      // Defaults to true, so references in the value tree are tracked unless the option is
      // explicitly false.
      return evalTreeToBoolean(refreshOnReferencedVarChangeTree, "refreshOnReferencedVarChange", evalPath, context, true);
    }

    private boolean isRefreshAlwaysExceptSaveModeTree(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
      // The assertion runs before evaluation, so a misplaced or conflicting
      // refreshAlwaysExceptSaveMode throws even when its tree would evaluate to false.
      assertConditionsForRefreshAlwaysExceptSaveMode(evalPath.isInsideSysRule(), context);
      return evalTreeToBoolean(refreshAlwaysExceptSaveModeTree, "refreshAlwaysExceptSaveMode", evalPath, context, false);
    }

    /**
     * Returns 0 when the tree is absent or the literal is null. It returns null for any
     * non-literal tree, and otherwise returns minutes times 60 truncated to an int. For example,
     * 1.5 gives 90, 2 gives 120 after the DOUBLE cast, and 0.01 gives 0.6, truncated to 0.
     */
    private Integer getRefreshIntervalSeconds(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
      Integer returnValue;
      if (refreshIntervalTree == null) {
        returnValue = 0;
      } else if (!refreshIntervalTree.isLiteral()) {
        // Dynamic refreshInterval values evaluate to null seconds.
        returnValue = null;
      } else {
        // Evaluated on evalPath without a keyword segment, matching the note on
        // refreshIntervalTree.
        final Value<?> value = refreshIntervalTree.eval(evalPath, context);
        if (Value.isNull(value)) {
          returnValue = 0;
        } else {
          // converting minutes from tree to seconds
          final Value<Double> doubleValue = Type.DOUBLE.cast(value, context);
          returnValue = Value.isNull(doubleValue) ? 0 : (int) (doubleValue.getValue() * SECONDS_PER_MINUTE);
        }
      }
      return returnValue;
    }

    private void assertConditionsForRefreshAlwaysExceptSaveMode(boolean isInsideSystemRule, AppianScriptContext context) {
      // Nothing is checked when the option is absent.
      if (refreshAlwaysExceptSaveModeTree != null) {
        if (!isInsideSystemRule) {
          // When the feature toggle is on, the error names the system-rule restriction. Otherwise
          // the keyword is reported as invalid, exactly as an unknown keyword would be.
          if (isEngineeringFlagSet(context)) {
            throw new ExpressionRuntimeException(ErrorCode.CAN_ONLY_ACCESS_REFRESH_ALWAYS_EXCEPT_SAVE_MODE_INSIDE_SYS_RULE);
          }
          throw new ExpressionRuntimeException(ErrorCode.KEYWORD_INVALID, "refreshAlwaysExceptSaveMode");
        }

        // Only value may accompany refreshAlwaysExceptSaveMode; any of the other five options
        // raises an error.
        if (refreshAfterTree != null || refreshIntervalTree != null || refreshAlwaysTree != null || refreshOnReferencedVarChangeTree != null || refreshOnVarChangeTree != null) {
          throw new ExpressionRuntimeException(ErrorCode.CANNOT_HAVE_OTHER_PARAMS_WITH_REFRESH_ALWAYS_EXCEPT_SAVE_MODE);
        }
      }
    }

    private static boolean isEngineeringFlagSet(AppianScriptContext context) {
      // Reads the enableAppianEngineeringFeatures toggle through the context's expression
      // environment.
      return context.getExpressionEnvironment().getEvaluatorFeatureTogglesProvider().getFeatureToggles().enableAppianEngineeringFeatures();
    }


  }

  /**
   * Used by the no-argument factory method; its config has every tree null.
   */
  private RefreshVariable() {
    super(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
    this.argumentConfig = ArgumentConfig.builder().build();
  }

  /**
   * Arguments are parsed eagerly. ExpressionRuntimeExceptions get this span and the function id,
   * and any other exception is wrapped into an ExpressionRuntimeException with the same tags.
   */
  private RefreshVariable(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    try {
      this.argumentConfig = processKeywordArgs(args.getKeywords(), args.getBody());
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inFunction(FN_ID);
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
    }
  }

  /**
   * Shares the already parsed ArgumentConfig, whose fields are final, instead of parsing again.
   * refreshAfterInputs is not copied, so the copy starts with no stored options.
   */
  private RefreshVariable(RefreshVariable copy, Type castType) {
    super(copy, castType);
    this.argumentConfig = copy.argumentConfig;
  }

  /**
   * Like the cast copy, the argumentConfig is carried over from the source instance rather than
   * rebuilt from body.
   */
  private RefreshVariable(RefreshVariable copy, Tree[] body) {
    super(copy, body);
    this.argumentConfig = copy.argumentConfig;
  }

  @Override
  public RefreshVariable withChildren(Tree[] body) {
    return new RefreshVariable(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returns this instance when the cast type is unchanged, avoiding a copy.
    if (sameCastType(castType)) {
      return this;
    } else {
      return new RefreshVariable(this, castType);
    }
  }

  @Override
  public Map<String, Set<Id>> getImplicitBindingsMap() {
    // A copy of this map is returned to protect the implicit bindings map
    return new LinkedHashMap<>(IMPLICIT_BINDINGS_MAP);
  }

  @Override
  public Set<Id> getImplicitBindingsForInput(String input) {
    // Lower-cases the input to match the map keys. For example, "refreshInterval" gives the set
    // holding FV_VALUE_ID, and an unknown name gives an empty set.
    return getImplicitBindingsMap().getOrDefault(input.toLowerCase(), Collections.emptySet());
  }

  @Override
  public Set<Id> getImplicitBindingsForInput(int inputIndex) {
    // The index is mapped through KEYS, so index 2 resolves to refreshInterval; any index of 7 or
    // more yields an empty set.
    return inputIndex < KEYS.length ? getImplicitBindingsForInput(KEYS[inputIndex]) : Collections.emptySet();
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // The metric is started before the call and stopped in finally, so each start is paired with a
    // stop even when doCall throws.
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

  private Value<VariableConfig> doCall(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // The stored depth is compared with the current path size. The function is accepted only at
    // exactly that depth, and anywhere else, including when no depth is stored, evaluation throws
    // REFRESH_VARIABLE_NOT_ALLOWED.
    final Optional<Integer> localVariableAssignmentEvalDepth = evalPath.getEvalState(LocalVariables.EVAL_DEPTH_KEY);

    if (localVariableAssignmentEvalDepth.isPresent() && evalPath.size() == localVariableAssignmentEvalDepth.get()) {
      final boolean refreshAlways = argumentConfig.isRefreshAlways(evalPath, context);
      // Evaluated after refreshAlways. Its assertion throws if other options are combined with it,
      // before any dependency work is done.
      final boolean refreshAlwaysExceptSaveMode = argumentConfig.isRefreshAlwaysExceptSaveModeTree(evalPath, context);
      // The value and refreshInterval trees are handed over unevaluated; only the booleans are
      // evaluated here.
      final VariableConfig.Builder variableConfigBuilder = VariableConfig.builder()
          .refreshAlways(refreshAlways)
          .refreshAlwaysExceptSaveMode(refreshAlwaysExceptSaveMode)
          .valueTree(argumentConfig.valueTree)
          .refreshIntervalTree(argumentConfig.refreshIntervalTree);

      if (refreshAlways) {
        // refreshAlways can only be true when refreshAlwaysTree is non-null, because its default
        // is false, so this dereference is reached only with a tree present. Interval seconds are
        // set only for a literal refreshAlways tree.
        if (argumentConfig.refreshAlwaysTree.isLiteral()) {
          final Integer refreshIntervalSeconds = argumentConfig.getRefreshIntervalSeconds(evalPath, context);
          variableConfigBuilder.refreshIntervalSeconds(refreshIntervalSeconds);
        }

      } else if (!refreshAlwaysExceptSaveMode) {
        // Dependencies are gathered only when neither always-refresh option is true.
        handleDependencies(evalPath, context, argumentConfig, variableConfigBuilder);
      }

      return variableConfigBuilder.buildValue();
    }

    throw new ExpressionRuntimeException(ErrorCode.REFRESH_VARIABLE_NOT_ALLOWED);
  }

  private void handleDependencies(EvalPath evalPath,
      AppianScriptContext context,
      ArgumentConfig argumentConfig,
      VariableConfig.Builder variableConfigBuilder)
      throws ScriptException {
    // With the default of true, the effective inputs of valueTree become implicit dependencies
    // whenever a value tree exists.
    final boolean refreshAfterReferencedVarChange = argumentConfig.isRefreshOnReferencedVarChange(evalPath, context);
    variableConfigBuilder.refreshAfterReferencedVarChange(refreshAfterReferencedVarChange);
    if (argumentConfig.valueTree != null && refreshAfterReferencedVarChange) {
      final List<ContextReference> implicitDependencies = EffectiveInputsOfTree.findEffectiveInputs(context, argumentConfig.valueTree);
      variableConfigBuilder.implicitDependencies(implicitDependencies);
    }
    if (argumentConfig.refreshOnVarChangeTree != null) {
      // Explicit dependencies come from the refreshOnVarChange tree, which the builder already
      // required to be a variable or a list of variables.
      final List<ContextReference> explicitDependencies = EffectiveInputsOfTree.findEffectiveInputs(context, argumentConfig.refreshOnVarChangeTree);
      variableConfigBuilder.explicitDependencies(explicitDependencies);
    }
    // The result is stored on the instance, so the next evaluation of this instance can reuse it.
    // Only a non-empty set is passed to the config builder.
    this.refreshAfterInputs = getRefreshAfterInputs(argumentConfig.refreshAfterTree, "refreshAfter", evalPath, context);
    if (!this.refreshAfterInputs.isEmpty()) {
      variableConfigBuilder.refreshAfterDependencies(this.refreshAfterInputs);
    }
  }

  /**
   * Gets the set of options that may cause the refresh of this refreshable variable, e.g.
   * refreshAfter:{ "RECORD_ACTION", "EXTERNAL_REACTION" }.
   *
   * @param tree the parsed expression tree associated with the inputs. This can be a literal string, list of literal strings,
   * or a variable
   * @param keyword the parameter key of the phrase. Used to track eval positions
   * @param evalPath to track eval position
   * @param context an evaluation context
   * @return a set of enumerated values corresponding to the inputs.
   * @throws ScriptException if the tree cannot be evaluated into strings
   */
  private Set<RefreshAfterOption> getRefreshAfterInputs(Tree tree, String keyword, EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // No refreshAfter argument means no options. A fresh set is returned each time.
    if (tree == null) {
      return new LinkedHashSet<>();
    }

    // Once an earlier evaluation of this instance has set the options, they are reused for any
    // tree without variables. A variable tree, or a list holding a variable, is evaluated again
    // every time, because its value can change between evaluations.
    if (this.refreshAfterInputs != null && !(tree instanceof Variable)
        && !(tree instanceof ListAtIndices && Arrays.stream(tree.getBody()).anyMatch(subtree -> subtree instanceof Variable))) {
      return this.refreshAfterInputs;
    }

    // A null or empty array from the tree yields no options.
    final String[] values = getValuesFromTree(tree, keyword, evalPath, context);
    if (values == null || values.length == 0) {
      return new LinkedHashSet<>();
    }

    // The set drops repeats while keeping order; an empty string is removed next. For example, two
    // RECORD_ACTION entries and an empty string reduce to one RECORD_ACTION.
    final Set<String> inputs = new LinkedHashSet<String>(Arrays.asList(values));

    // Empty strings are allowed, but should be ignored
    inputs.remove("");


    final boolean isInsideSystemRule = evalPath.isInsideSysRule();


    final Set<String> invalidInputs = new LinkedHashSet<String>();
    for (String input : inputs) {
      try {
        // valueOf matches exact enum names, so "record_action" falls into the catch and counts as
        // invalid.
        final RefreshAfterOption option = RefreshAfterOption.valueOf(input);



        // A known option that is system-only counts as invalid outside a system rule.
        if (!isInsideSystemRule && option.isSystemOnly()) {
          invalidInputs.add(option.name());
        }

      } catch (IllegalArgumentException exception) {
        invalidInputs.add(input);
      }
    }

    // Every invalid entry is collected before throwing, so one error lists all of them, together
    // with the options valid in the current context.
    if (!invalidInputs.isEmpty()) {
      throw createInvalidOptionException(invalidInputs, keyword, isInsideSystemRule ? VALID_SYSTEM_REFRESH_AFTER_OPTIONS : VALID_NON_SYSTEM_REFRESH_AFTER_OPTIONS);
    }

    // Each remaining input already passed valueOf in the loop above, so this conversion cannot
    // fail.
    return inputs.stream().map(RefreshAfterOption::valueOf).collect(Collectors.toSet());
  }

  private ExpressionRuntimeException createInvalidOptionException(final Set<String> invalidOptions, final String keyword, final String validOptions) {
    // Invalid entries are joined with "; ", so FOO and BAR appear as "FOO; BAR".
    final String invalidOptionsMessage = invalidOptions.stream().collect(Collectors.joining("; "));
    return new ExpressionRuntimeException(ErrorCode.INVALID_LV_REFRESH_AFTER_VALUE, keyword, validOptions,
        invalidOptionsMessage);
  }

  /**
   * Takes a tree of type that is either a literal, list of strings, or a variable and returns the string list of the tree or, if the tree is a variable,
   * it evaluates the tree to determine the string list.
   *
   * @param tree the parsed expression tree associated with the inputs. This can be a literal string, list of literal strings or a variable
   * @param keyword the parameter key of the phrase. Used to track eval positions
   * @param evalPath track evaluation position
   * @param context containing various evaluation information including type definitions
   * @return a String Array containing the elements referred to by the tree
   * @throws ScriptException if an error occurs parsing or evaluating the tree
   */
  private String[] getValuesFromTree(Tree tree, String keyword, EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // Evaluated with the keyword added to the path and dereferenced before the tree shape is
    // inspected.
    Value evaluatedValue = tree.eval(evalPath.addKeyword(keyword), context).dereference();

    if (tree instanceof Variable) {
      // A variable is accepted by the builder, but its evaluated value is allowed only inside a
      // system rule; elsewhere it raises the same dynamic-value error.
      if (!evalPath.isInsideSysRule()) {
        throw new ExpressionRuntimeException(ErrorCode.CANNOT_USE_DYNAMIC_LV_REFRESH_AFTER_VALUE, "{");
      }
      if (Type.PARSE_TREE.equals(evaluatedValue.getType())) {
        // A variable holding a parse tree is evaluated once more
        evaluatedValue = new Eval().eval0(evalPath.addKeyword(keyword), context, new Tree[] { tree }).dereference();
      }
      // The variable's value is cast to a list of strings.
      return Type.LIST_OF_STRING.castStorage(evaluatedValue, context);

    } else if (tree instanceof ListAtIndices) {
      final List<String> valueList = new ArrayList<>();
      final Tree[] body = tree.getBody();
      for (int index = 0; index < body.length; index++) {
        // Each element is resolved recursively with its index added to the path, and the results
        // are flattened into one list. A null element contributes nothing.
        Collections.addAll(valueList, getValuesFromTree(body[index], keyword, evalPath.addPosition(index), context));
      }
      return valueList.toArray(new String[0]);

    } else if (Value.isNull(evaluatedValue)) {
      // A literal null yields no values.
      return new String[0];
    }

    return Type.LIST_OF_STRING.castStorage(evaluatedValue, context);
  }

  private ArgumentConfig processKeywordArgs(final String[] keywords, final Tree[] body) {
    // A null body gives an all-default config.
    if (body == null) {
      return ArgumentConfig.builder().build();
    }

    String[] defaultKeywords = keywords;
    // A null keywords array means every argument was passed by position.
    if (defaultKeywords == null) {
      // each argument is positional, so we assume that they all fall in order of the array
      defaultKeywords = getPositionalKeywords(body);
    }

    return getArgumentConfig(defaultKeywords, body);
  }

  private String[] getPositionalKeywords(final Tree[] body) {
    // Accepts between 0 and KEYS.length arguments. The first body.length keys are then copied, so
    // two arguments become value and refreshAlways.
    ParameterCountException.check(body, 0, KEYS.length);

    // handle positional arguments by assuming that the arguments are passed in the expected order.
    int length = body.length;
    String[] positionalKeywords = new String[length];
    System.arraycopy(KEYS, 0, positionalKeywords, 0, length);
    return positionalKeywords;
  }

  private ArgumentConfig getArgumentConfig(final String[] keywords, final Tree[] body) {
    final ArgumentConfig.ArgumentConfigBuilder argumentConfigBuilder = ArgumentConfig.builder();
    for (int i = 0; i < keywords.length; i++) {
      // A null keyword marks a positional argument among keyword arguments, and that mix is
      // rejected.
      if (keywords[i] == null) {
        // we don't support that mixed keywords and non-keywords are passed.
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, RefreshVariable.FN_NAME);
      }
      // Each argument goes through the builder, which rejects unknown and duplicate keywords.
      argumentConfigBuilder.param(keywords[i], body[i]);
    }
    return argumentConfigBuilder.build();
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Results are produced only through eval0; this argument-value entry point always throws.
    throw new FunctionException("RefreshVariable function cannot be invoked directly");
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Builds a new instance bound to the lexical path and context, parsing the same args again.
    return new RefreshVariable(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree[] body = getBody();
    // Without keywords the arguments are taken as positional, in KEYS order.
    String[] providedKeywords = (getKeywords() == null ? KEYS : getKeywords());

    if (body == null) {
      return;
    }

    int l = body.length;
    for (int i = 0; i < l; i++) {
      Tree tree = body[i];
      // Each argument is discovered with its own bindings: a child scope for value and
      // refreshInterval, and the parent for the rest.
      DiscoveryBindings argumentBindings = bindingsForArgument(providedKeywords[i], bindings);
      tree.discover(argumentBindings);
    }

    // After its arguments, the function registers itself as evaluable with the line of its source
    // text.
    bindings.evaluable(id, null, TokenText.getLine(source));
  }

  private static DiscoveryBindings bindingsForArgument(String keyword, DiscoveryBindings parent) {
    // The comparison is lower-case, so any spelling of refreshInterval gets a child scope with
    // FV_VALUE_ID bound as a local.
    if ("refreshinterval".equals(keyword.toLowerCase())) {
      final DiscoveryBindings bindings = Discovery.createChildBindings(parent, parent.getDefaultDomain());
      bindings.set(FV_VALUE_ID, Structure.local());
      return bindings;
    } else if ("value".equals(keyword.toLowerCase())) {
      // The value argument gets a child scope with FV_PREVIOUS_VALUE_ID bound as a local.
      final DiscoveryBindings bindings = Discovery.createChildBindings(parent, parent.getDefaultDomain());
      bindings.set(FV_PREVIOUS_VALUE_ID, Structure.local());
      return bindings;
    }
    return parent;
  }

  @Override
  public List<String> getEnumSuggestionsForRuleInput(String keyword) {
    if ("refreshafter".equalsIgnoreCase(keyword)) {
      // Only options that are not system-only are suggested; with the two options shown, that is
      // RECORD_ACTION.
      return Arrays.stream(RefreshAfterOption.values()).filter(a -> !a.systemOnly).map(a -> a.name()).collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
