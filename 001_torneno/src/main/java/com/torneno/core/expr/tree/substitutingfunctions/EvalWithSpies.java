/*
 * Spies on rules and functions while evaluating an expression, then saves the recorded call data
 * into test-domain variables. checkParameters reorders the two parameters by keyword, evaluates
 * spyConfigs into records, validates each record's saveReference and target ids, and stores both
 * the records and one SubstitutionConfig per target on this instance. getSubstitutionConfigs and
 * evalInner read those fields, so checkParameters must run first on the same instance. During
 * evaluation, spy wrappers record calls into a shared top-level binding. In eval mode, evalInner
 * copies each target's data to its saveReference, merging with earlier data when the config is
 * cumulative, and always removes the shared binding afterwards.
 */
package com.torneno.core.expr.tree.substitutingfunctions;

import com.torneno.core.Data;
import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SpyConstants;
import com.torneno.core.expr.SubstitutionConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.SpyBuiltInFunction;
import com.torneno.core.expr.fn.SpyPluginFunction;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.SpyRule;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

import java.util.Arrays;

public class EvalWithSpies extends SpySubstitutingFunction {

  public static final String FN_NAME = "evalWithSpies";
  public static final Id FN_ID = new Id(Domain.SYS, EvalWithSpies.FN_NAME);
  /**
   * The order of these keywords sets the order that reorderKeywords puts the parameters in: index
   * 0 is spyConfigs and index 1 is the expression.
   */
  private static final String[] KEYWORDS = {"spyConfigs", "expression"};

  /**
   * Set in parseSpyConfigParameter, and returned as-is by getSubstitutionConfigs.
   */
  private SubstitutionConfig[] substitutionConfigs;
  /**
   * The validated config records, read again after evaluation to find each target and its
   * saveReference.
   */
  private Record[] spyConfigs;

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance() {
        return new EvalWithSpies();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new EvalWithSpies(source, id, args);
      }
    };
  }

  public EvalWithSpies() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public EvalWithSpies(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private EvalWithSpies(EvalPath evalPath, AppianScriptContext context, TokenText source, Id id, Args args) {
    super(evalPath, context, source, id, args);
  }

  protected EvalWithSpies(EvalWithSpies copy, Type castType) {
    super(copy, castType);
  }

  private EvalWithSpies(EvalWithSpies copy, Tree[] children) {
    super(copy, children);
  }

  @Override
  public EvalWithSpies withChildren(Tree[] children) {
    return new EvalWithSpies(this, children);
  }

  @Override
  public Tree withCastType(Type castType) {
    return sameCastType(castType)
        ? this
        : new EvalWithSpies(this, castType);
  }

  @Override
  protected String getFunctionName() {
    return FN_NAME;
  }

  @Override
  protected String[] getExpectedKeywords() {
    return KEYWORDS;
  }

  /**
   * Check the evalWithSpies parameters to ensure they are valid
   *
   * @throws IllegalArgumentException
   *           if there are any issues of the received parameters.
   */
  @Override
  protected void checkParameters(EvalPath evalPath, AppianScriptContext context, Tree[] params) {
    // Parameter count: 2 (spyConfigs, expression)
    ParameterCountException.check(params, 2, 2);

    try {
      // After reordering, named arguments given in either order land at fixed indexes.
      params = reorderKeywords(params);
      Tree spyConfigParam = params[0];

      parseSpyConfigParameter(spyConfigParam, evalPath, context);

    } catch (ScriptException e) {
      // Evaluation failures in the config parameter are rethrown unchecked, as the documented
      // IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }

  }

  private void parseSpyConfigParameter(Tree spyConfigParam, EvalPath evalPath, AppianScriptContext context)
      throws ScriptException {
    Value spyConfigValue = spyConfigParam.eval(evalPath, context).dereference();
    // Unwraps variants, so that the type test in convertSpyConfigValueToRecords sees the real
    // record type.
    spyConfigValue = Devariant.devariant(spyConfigValue);

    this.spyConfigs = convertSpyConfigValueToRecords(context, spyConfigValue);
    // Validation runs on each record before its target is read. Each SubstitutionConfig holds only
    // the target id, with no mock definition.
    this.substitutionConfigs = Arrays.stream(spyConfigs)
        .map(this::checkSpyConfigParameters)
        .map(spyConfig -> getIdFromSpyConfig(spyConfig, "target"))
        .map(SubstitutionConfig::new)
        .toArray(SubstitutionConfig[]::new);
  }

  private Record[] convertSpyConfigValueToRecords(AppianScriptContext context, Value spyConfigValue) {
    Type spyConfigType = spyConfigValue.getType();
    Record[] records = null;
    // A value that is still a variant or a list of variants after devariant yields no records, so
    // no spies are installed.
    if (!spyConfigType.isVariantOrListOfVariant()) {
      // A single record is lifted to its list type before the cast. For example, one config record
      // becomes a one-element Record array.
      spyConfigType = spyConfigType.isListType()
          ? spyConfigType
          : spyConfigType.listOf();
      records = (Record[]) spyConfigType.castStorage(spyConfigValue, context);
    } else {
      records = new Record[0];
    }
    return records;
  }

  /**
   * Ensure that each config has a saveReference and target
   *
   * @return the spyConfigs record
   * @throws IllegalArgumentException
   *           if any of the required keys are missing
   */
  private Record checkSpyConfigParameters(Record spyConfigs) {
    // The saveReference must be an Id in the test domain.
    Id saveReference = checkIdExists(spyConfigs, "saveReference");
    checkIdDomain(saveReference);

    // The target only has to be an Id; whether it is registered is checked later, in
    // getSubstitutionConfigs.
    checkIdExists(spyConfigs, "target");
    return spyConfigs;
  }

  /**
   * Any failure to read the key, a value that is not an Id, or a null value all end in the same
   * IllegalArgumentException, which names the key.
   */
  private Id checkIdExists(Record spyConfigs, String key) {
    try { // This will throw an error if the key is not present
      // This will throw an error if the value at key is not an id
      Id id = getIdFromSpyConfig(spyConfigs, key);
      if (id != null) {
        return id;
      }
    } catch (Exception e) {
    }
    throw new IllegalArgumentException(String.format("Value at key %s not of type Id", key));
  }

  private void checkIdDomain(Id id) {
    Domain domain = id.getDomain();
    if (!Domain.TEST.equals(domain)) {
      // When the domain is null, the message shows null rather than failing.
      throw new IllegalArgumentException(String.format("Saving Spy Data must be to a variable in the 'test' Domain. "
          + "The given save variable %s has domain %s", id.getOriginalKey(), domain == null ? null : domain.getDomainName()));
    }
  }

  /**
   * The mock definition is ignored; a spy wraps the original rule unchanged.
   */
  @Override
  protected Rule getRuleReplacement(Rule originalRule, Tree mockDefinition, AppianScriptContext context) {
    return new SpyRule(originalRule);
  }

  @Override
  protected Evaluable getFunctionReplacement(Id id, Tree mockedDefinition, AppianScriptContext context,
      Evaluable function, boolean isPlugin) {
    // The built-in wrapper needs the original as a Function, hence the cast.
    return isPlugin ? new SpyPluginFunction(function, id) : new SpyBuiltInFunction((Function)function, id);
  }

  @Override
  protected SubstitutionConfig[] getSubstitutionConfigs(EvalPath evalPath, AppianScriptContext context,
        Tree[] params) throws ScriptException {

    // Each target must be registered before substitution. An unknown id fails with a
    // ParseTreeException tied to this call.
    Arrays.stream(substitutionConfigs)
      .map(SubstitutionConfig::getId)
      .forEach(id -> {
        if (!isIdRegistered(id)) {
          throw new ParseTreeException("The function or rule you are trying to spy on does not exist; "
            + "are you sure it's registered? Id: " + id)
            .inSpan(this).inFunction(new Id(FN_NAME));
        }
      });

    return substitutionConfigs;
  }

  @Override
  protected Value evalInner(EvalPath evalPath, AppianScriptContext context, Tree[] params, SubstitutionConfig[] substitutionConfigs)
        throws ScriptException {
    // Copying results and clearing the call data both happen only outside save mode. In save mode
    // the shared call data binding is left in place.
    boolean isEvalMode = !evalPath.isSaveMode();
    try {
      // The shared call data store is set up before the body runs, so the spy wrappers have
      // somewhere to record calls.
      initializeFunctionCallData(substitutionConfigs, context);
      // The path is made single-threaded as well as marked as substituted, so all recorded calls
      // go to one shared store.
      EvalPath nestedPath = evalPath.insideSubstitutedFunction().singleThreaded().addKeyword(getFunctionName());
      // Evaluate the body of the evalWithSpies function
      Value result = params[1].eval(nestedPath, context);
      if (isEvalMode) {
        copyFunctionCallDataIntoTestBindings(context);
      }
      return result.dereference().getRuntimeValue();
    } finally {
      // The finally block removes the call data even when evaluation throws, so it never outlives
      // this call in eval mode.
      if (isEvalMode) {
        context.getAppianTopParent().getBindings().removeWithoutReturningResult(SpyConstants.FUNCTION_CALL_DATA_ID);
      }
    }
  }

  private void copyFunctionCallDataIntoTestBindings(AppianScriptContext context) {
    // The map is keyed by each target id's string form.
    AbstractAppianMap functionCalls = (AbstractAppianMap) context.getAppianTopParent().getAttribute(SpyConstants.FUNCTION_CALL_DATA_ID).getValue();
    for (Record spyConfig : spyConfigs) {
      Id spyTarget = getIdFromSpyConfig(spyConfig, "target");
      Value spyData = functionCalls.get(spyTarget.toString());
      // Targets with no recorded calls are skipped, which leaves their saveReference variable
      // untouched.
      if (!Value.isNull(spyData)) {
        Id saveIntoTarget = getIdFromSpyConfig(spyConfig, "saveReference");
        boolean isCumulative = spyConfig.getValue("cumulative").booleanValue();
        if (isCumulative) {
          setCumulativeFunctionCallData(context, spyTarget, saveIntoTarget, spyData);
        } else {
          setFunctionCallData(context, saveIntoTarget, spyData);
        }
      }
    }
  }

  private void setCumulativeFunctionCallData(AppianScriptContext context, Id spyTarget, Id saveIntoTarget, Value spyData) {
      Value existingSpyData = context.getAppianTopParent().getBindings().get(saveIntoTarget);
      // With no earlier data, or earlier data that is not a map, cumulative mode falls back to a
      // plain overwrite.
      if (Value.isNull(existingSpyData) || !Type.MAP.isType(existingSpyData.getType())) {
        setFunctionCallData(context, saveIntoTarget, spyData);
      } else {
        AbstractAppianMap existingFunctionCallDataMap = (AbstractAppianMap) existingSpyData.getValue();
        AbstractAppianMap newFunctionCallDataMap = (AbstractAppianMap) spyData.getValue();
        Value cumulativeFunctionCallData = mergeFunctionCallData(
          spyTarget, existingFunctionCallDataMap, newFunctionCallDataMap, context,
          context.getExpressionEnvironment().getFunctionRepository());
        setFunctionCallData(context, saveIntoTarget, cumulativeFunctionCallData);
      }
  }

  private Value mergeFunctionCallData(Id spyTarget, AbstractAppianMap existingFunctionCallData,
      AbstractAppianMap newFunctionCallData, Session session, FunctionRepository functionRepository) {
    // Increase numCalls
    int existingNumCalls = (int) existingFunctionCallData.get("numCalls").getValue();
    int newNumCalls = (int) newFunctionCallData.get("numCalls").getValue();
    Value updatedNumCalls = Type.INTEGER.valueOf(existingNumCalls + newNumCalls);

    // Append parameters
    Value existingParams = existingFunctionCallData.get("parameters");
    Value newParams = newFunctionCallData.get("parameters");

    // Positional parameters are stored per call. A side holding exactly one call is wrapped as a
    // one-element list, so append adds whole calls instead of splicing in single arguments. For
    // example, earlier data holding one call with (a, b), merged with two new calls, gives three
    // entries.
    if (isPositionalFunction(spyTarget, functionRepository)) {
      existingParams = preparePositionalParamsForAppending(existingNumCalls, existingParams);
      newParams = preparePositionalParamsForAppending(newNumCalls, newParams);
    } else {
      // In the keyword case, only the existing parameters are cast to a list when they are not one
      // already; the new parameters are appended as they are.
      existingParams = prepareKeywordedParamsForAppending(session, existingParams);
    }

    Value updatedParams = Data.append(existingParams, newParams, session);

    AbstractAppianMap updatedSpyData = existingFunctionCallData.setAll(
      new String[]{"numCalls", "parameters"}, new Value[]{updatedNumCalls, updatedParams});

    Value mergedFunctionCallData = Type.MAP.valueOf(ImmutableDictionary.of(updatedSpyData));

    return mergedFunctionCallData;
  }

  private boolean isPositionalFunction(Id spyTarget, FunctionRepository functionRepository) {
    // Plugin functions, and built-in functions without keyword support, count as positional. Rules
    // and targets with no replacement type count as keyworded.
    return getReplacementType(spyTarget).map(
      rt -> rt == SubstitutingFunction.ReplacementType.PLUGIN_FUNCTION
        || (rt == SubstitutingFunction.ReplacementType.BUILT_IN_FUNCTION
          && !functionRepository.getFunction(spyTarget).supportsKeywords()))
      .orElse(false);
  }

  private Value preparePositionalParamsForAppending(int existingNumCalls, Value existingPositionalParams) {
    // The parameters of a single call are not stored in a list, so wrap them to make appending possible.
    if (existingNumCalls == 1) {
      return Type.LIST_OF_VARIANT.valueOf(new Variant[] {new Variant(existingPositionalParams)});
    }
    return existingPositionalParams;
  }

  private Value prepareKeywordedParamsForAppending(Session session, Value existingKeywordedParams) {
    if (!existingKeywordedParams.getType().isListType()) {
      return Type.LIST_OF_VARIANT.cast(existingKeywordedParams, session);
    }
    return existingKeywordedParams;
  }

  private void setFunctionCallData(AppianScriptContext context, Id saveIntoTarget, Value spyData) {
    // Devariant the stored parameters before saving the spy data into the 'test' binding.
    Value[] indices = {Type.STRING.valueOf("parameters")};
    // Selects the parameters entry, devariants it, writes it back into the spy data, and then
    // overwrites the binding at saveIntoTarget.
    Value params = spyData.select(indices, context);
    Value updatedSpyData = spyData.update(context, Devariant.devariant(params), indices);
    context.getAppianTopParent().getBindings().set(saveIntoTarget, updatedSpyData);
  }

  private Id getIdFromSpyConfig(Record spyConfigRecord, String key) {
    // Throws if the key is missing or its value is not an Id; checkIdExists relies on this to
    // reject bad configs.
    return (Id) spyConfigRecord.getValue(key).getRuntimeValue().getValue();
  }

  /**
   * Makes an instance that shares this source, id and args but is bound to the given path and
   * context.
   */
  @Override
  protected Tree defer0(EvalPath evalPath, AppianScriptContext context) {
    return new EvalWithSpies(evalPath, context, source, id, args);
  }

}
