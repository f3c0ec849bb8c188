/*
 * Runs a special function's body with chosen rules and functions replaced by substitutes. eval0
 * checks the parameters, reorders keyword arguments when needed, builds substitute repositories
 * from the current environment's function, plugin-replacement and rule repositories, and asks the
 * subclass for substitution configs. It registers a replacement for each config, then installs an
 * environment using those repositories under a lock on EvaluationEnvironment.class. It runs
 * evalInner and restores the previous environment in a finally block. Subclasses supply the
 * parameter check, the configs, the replacement builders, the function name and the inner
 * evaluation.
 */
package com.torneno.core.expr.tree.substitutingfunctions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SubstitutionConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.PlaceholderSubstitutedFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.EvaluationEnvironmentBuilder;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFunction;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A function that runs nested code with mock functions and expressions rules that are replaced and then replaces
 * the mock functions and rules with the actual objects before returning
 */
public abstract class SubstitutingFunction extends SpecialFunction {
  /**
   * Used only to log ids that are substituted even though no rule or function is registered under
   * them.
   */
  private static final Logger LOG = LoggerFactory.getLogger(SubstitutingFunction.class);

  SubstitutingFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  SubstitutingFunction(SubstitutingFunction copy, Type castType) {
    super(copy, castType);
  }

  protected SubstitutingFunction(SubstitutingFunction copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Runs before any repository is built, so invalid parameters fail before the environment is
    // touched.
    checkParameters(evalPath, context, body);
    // Reordering happens only when expectKeywords is true; because getExpectedKeywords returns
    // null here, a subclass must override it before any reordering takes place.
    Tree[] orderedBody = expectKeywords() ? reorderKeywords(body) : body;

    // Each substitute repository is built from the repository of the environment that is current
    // now, before the substitute environment is installed.
    SubstituteFunctionRepository substituteFunctionRepository =
        new SubstituteFunctionRepository(EvaluationEnvironment.getFunctionRepository());
    SubstituteFunctionRepository substitutePluginReplacementFunctionRepository =
        new SubstituteFunctionRepository(EvaluationEnvironment.getPluginReplacementFunctionRepository());

    SubstituteRuleRepository substituteRuleRepository =
        new SubstituteRuleRepository(EvaluationEnvironment.getRuleRepository());
    // Configs are read from the reordered body, so subclasses can rely on keyword order when
    // keywords were given.
    SubstitutionConfig[] substitutionConfigs = getSubstitutionConfigs(evalPath, context, orderedBody);

    // Registration runs while the original environment is still installed, so the lookups of the
    // real rules and functions find the originals rather than the substitutes.
    registerSubstitutions(context, substitutionConfigs, substituteFunctionRepository,
        substitutePluginReplacementFunctionRepository, substituteRuleRepository);
    // Environment swaps are serialised among callers that lock the same class; the lock is
    // reentrant, so a nested substituting call on the same thread can enter again.
    synchronized (EvaluationEnvironment.class) {
      // The previous environment is saved so the finally block can put it back even when evalInner
      // throws.
      EvaluationEnvironment evaluationEnvironment = EvaluationEnvironment.peekEvaluationEnvironment();
      try {
        // Starts from the existing environment and overrides only the three repositories, so all
        // other settings carry over.
        EvaluationEnvironment newEvalEnvironment =
            EvaluationEnvironmentBuilder.initFromExistingEvaluationEnvironment()
                .setFunctionRepository(substituteFunctionRepository)
                .setRuleRepository(substituteRuleRepository)
                .setPluginReplacementFunctionRepository(substitutePluginReplacementFunctionRepository)
                .build();
        EvaluationEnvironment.setEvaluationEnvironment(newEvalEnvironment);

        return evalInner(evalPath, context, orderedBody, substitutionConfigs);
      } finally {
        EvaluationEnvironment.setEvaluationEnvironment(evaluationEnvironment);
      }
    }
  }

  /**
   * True only when the subclass declares expected keywords and every entry of keywords is
   * non-null; for example, keywords {"a", null} yields false, and the body is used as given.
   */
  private boolean expectKeywords() {
    return getExpectedKeywords() != null && keywords != null
        && Arrays.stream(keywords).noneMatch(Objects::isNull); // every keyword was set
  }

  /**
   * Each id is resolved in order: rule first, then built-in function, then plugin function. Its
   * replacement goes into the matching substitute repository, and an id matching none of these is
   * registered as a placeholder function.
   */
  private void registerSubstitutions(AppianScriptContext context, SubstitutionConfig[] substitutionConfigs,
      SubstituteFunctionRepository substituteFunctionRepository,
      SubstituteFunctionRepository substitutePluginReplacementFunctionRepository,
      SubstituteRuleRepository substituteRuleRepository) {
    for (SubstitutionConfig substitutionConfig : substitutionConfigs) {
      Id id = substitutionConfig.getId();
      Tree mockedDefinition = substitutionConfig.getSubstituteDefinition();
      Optional<ReplacementType> mockType = getReplacementType(id);

      if (mockType.isPresent()) {
        switch (mockType.get()) {
          case SYSTEM_RULE:
            // The original rule comes from the current environment and is passed to the subclass
            // to build its replacement.
            Rule rule = EvaluationEnvironment.getRuleRepository().getRuleById(id);
            Rule ruleReplacement = getRuleReplacement(rule, mockedDefinition, context);
            substituteRuleRepository.setRule(ruleReplacement);
            break;
          case BUILT_IN_FUNCTION:
            Evaluable function =
                EvaluationEnvironment.getFunctionRepository().getFunction(id, FunctionRepository.SearchMode.ANY);
            // Only Function instances can be substituted; anything else aborts with a
            // ParseTreeException tied to this call's span and name.
            if (!(function instanceof Function)) {
              throw new ParseTreeException(
                  "Failed to create substitution for built-in function " + id + ". Only functions that extend Function"
                      + " or a subclass of Function can be substituted.").inSpan(this)
                  .inFunction(new Id(getFunctionName()));
            }
            substituteFunctionRepository.register(id,
                getFunctionReplacement(id, mockedDefinition, context, function, false));
            break;
          case PLUGIN_FUNCTION:
            // Plugin functions get no type check, and the replacement is built with
            // isPluginReplacement set to true.
            Evaluable pluginFunction = EvaluationEnvironment.getPluginReplacementFunctionRepository()
                .getFunction(id, FunctionRepository.SearchMode.ANY);
            substitutePluginReplacementFunctionRepository.register(id,
                getFunctionReplacement(id, mockedDefinition, context, pluginFunction, true));
            break;
        }
      } else {
        // If the mocked function or rule doesn't exist we will register them with a dummy placeholder so that other validation can determine
        // if they are actually mocking a real function or rule.
        Evaluable function = new PlaceholderSubstitutedFunction();
        function.setName(id.getKey());
        function.setId(id);
        substituteFunctionRepository.register(id,
            getFunctionReplacement(id, mockedDefinition, context, function, false));
        LOG.info(
            "The function or rule you are trying to substitute for does not exist but will be mocked regardless: "
                + id.getName());
      }
    }
  }

  protected abstract Rule getRuleReplacement(Rule rule, Tree substituteDefinition, AppianScriptContext context);

  protected abstract Evaluable getFunctionReplacement(Id id, Tree substituteDefinition, AppianScriptContext context,
      Evaluable function, boolean isPluginReplacement);


  /**
   * Called first in eval0, before keyword reordering.
   */
  protected abstract void checkParameters(EvalPath evalPath, AppianScriptContext context, Tree[] body);

  @Override
  protected String[] getExpectedKeywords() {
    // Returning null turns off keyword reordering unless a subclass overrides this.
    return null;
  }

  protected abstract String getFunctionName();

  /**
   * Called while the substitute environment is installed; the original is restored after it
   * returns or throws.
   */
  protected abstract Value evalInner(EvalPath evalPath, AppianScriptContext context, Tree[] body,
      SubstitutionConfig[] substitutionConfigs) throws ScriptException;

  protected abstract SubstitutionConfig[] getSubstitutionConfigs(EvalPath evalPath, AppianScriptContext context,
      Tree[] body) throws ScriptException;

  protected enum ReplacementType {
    SYSTEM_RULE, BUILT_IN_FUNCTION, PLUGIN_FUNCTION
  }

  /**
   * Rules take priority, so an id registered both as a rule and as a function is treated as
   * SYSTEM_RULE.
   */
  static Optional<ReplacementType> getReplacementType(Id id) {
    if (isRegisteredRule(id)) {
      return Optional.of(ReplacementType.SYSTEM_RULE);
    } else if (isRegisteredFunction(id)) {
      return Optional.of(ReplacementType.BUILT_IN_FUNCTION);
    } else if (isRegisteredPluginFunction(id)) {
      return Optional.of(ReplacementType.PLUGIN_FUNCTION);
    }
    return Optional.empty();
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Pre-evaluated values cannot be used, because the body has to be evaluated inside the
    // substitute environment.
    throw new ParseTreeException("Cannot evaluate the '" + getFunctionName() + "' function with pre-evaluated parameters");
  }

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  boolean isIdRegistered(Id id) {
    // Returns true exactly when getReplacementType returns a value, since both run the same three
    // checks.
    return isRegisteredRule(id) || isRegisteredFunction(id) || isRegisteredPluginFunction(id);
  }

  private static boolean isRegisteredRule(Id id) {
    return EvaluationEnvironment.getRuleRepository().getRuleById(id) != null;
  }

  private static boolean isRegisteredFunction(Id id) {
    return EvaluationEnvironment.getFunctionRepository().getFunction(id, FunctionRepository.SearchMode.ANY) != null;
  }

  private static boolean isRegisteredPluginFunction(Id id) {
    // The plugin repository may be absent, so it is null-checked before the lookup; the rule and
    // function repositories are not.
    return EvaluationEnvironment.getPluginReplacementFunctionRepository() != null
        && EvaluationEnvironment.getPluginReplacementFunctionRepository()
        .getFunction(id, FunctionRepository.SearchMode.ANY) != null;
  }
}
