/*
 * Holds the fixed metadata of a rule: return type, deferred inputs and their implicit bindings,
 * parameter ordering, trace level, supported evaluation environments and related flags. Callers
 * fill a RuleMetadataBuilder through its setters and then call createRuleMetadata. That passes the
 * builder to the constructor, which copies each field and derives two read-only indexes from the
 * deferred inputs, one by position and one by lowercased name. getImplicitBindingsForInput reads
 * those indexes and returns an empty set when nothing matches. Arrays, maps and sets are assigned
 * by reference, so the builder and the built object share them.
 */
package com.torneno.core.expr.rule;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.rule.enumsuggestion.EnumSuggestion;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RuleMetadata {
  /**
   * One entry per rule input position; a null entry means that position has no deferred input and
   * gets no index entry.
   */
  private final DeferredRuleInputs[] deferredRuleInputs;
  private final Type returnType;
  /**
   * Keyed by the lowercased key of each deferred input's name, so lookups by name ignore case.
   */
  private final Map<String, Set<Id>> implicitBindingsByKeyword;
  /**
   * Keyed by index into deferredRuleInputs; positions holding null are absent.
   */
  private final Map<Integer, Set<Id>> implicitBindingsByPosition;
  private final Map<Id, EnumSuggestion> ruleInputEnumSuggestions;
  private final Map<Id, List<String>> featureToggledRuleInputs;
  /**
   * May be null; when set, its evalBodyWhen entry names the keyword that controls conditional body
   * evaluation.
   */
  private final Dictionary conditionalBodyEvaluation;
  private final String[] parameterOrdering;
  private final boolean systemOnly;
  private final RuleInputCastErrorOverride[] ruleInputCastErrorOverrides;
  private final TraceLevel traceLevel;
  private final Value designViewMetadata;
  private final Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes;
  private final Set<Id> systemOnlyParameters;
  private static final String EVAL_BODY_WHEN_KEY = "evalBodyWhen";

  /**
   * Needs builder.deferredRuleInputs to be non-null, since the loop below reads its length. The
   * builder starts it as an empty array, so construction fails only if null is set explicitly.
   */
  public RuleMetadata(RuleMetadata.RuleMetadataBuilder ruleMetadataBuilder) {
    this.deferredRuleInputs = ruleMetadataBuilder.deferredRuleInputs;
    this.returnType = ruleMetadataBuilder.returnType;
    this.conditionalBodyEvaluation = ruleMetadataBuilder.conditionalBodyEvaluation;
    this.parameterOrdering = ruleMetadataBuilder.parameterOrdering;
    this.systemOnly = ruleMetadataBuilder.systemOnly;
    this.ruleInputEnumSuggestions = ruleMetadataBuilder.ruleInputEnumSuggestions;
    this.featureToggledRuleInputs = ruleMetadataBuilder.featureToggledRuleInputs;
    this.ruleInputCastErrorOverrides = ruleMetadataBuilder.ruleInputCastErrorOverrides;
    this.traceLevel = ruleMetadataBuilder.traceLevel;
    this.designViewMetadata = ruleMetadataBuilder.designViewMetaData;
    this.supportedEvaluationEnvironmentTypes = ruleMetadataBuilder.supportedEvaluationEnvironmentTypes;
    this.systemOnlyParameters = ruleMetadataBuilder.systemOnlyParameters;

    Map<String, Set<Id>> byKeywordImplicitBindingsBuilder = new HashMap<>();
    Map<Integer, Set<Id>> byPositionImplicitBindingsBuilder = new HashMap<>();

    for(int i = 0; i < deferredRuleInputs.length; i++) {
      DeferredRuleInputs binding = deferredRuleInputs[i];
      if (binding != null) {
        // The set is a read-only view over the binding map's key set, so it reflects later changes
        // to that map rather than being a snapshot.
        Set<Id> immutableSetOfIds = Collections.unmodifiableSet(binding.getBindings().keySet());
        byPositionImplicitBindingsBuilder.put(i, immutableSetOfIds);

        // If two deferred inputs share a name ignoring case, the later position overwrites the
        // earlier one here, while both stay in the position index. Example: "Items" at 0 and
        // "items" at 2 give position keys 0 and 2, but one keyword key "items" holding position
        // 2's ids.
        String allowedInputName = binding.getName().getKey().toLowerCase();
        byKeywordImplicitBindingsBuilder.put(allowedInputName, immutableSetOfIds);
      }
    }

    this.implicitBindingsByPosition = Collections.unmodifiableMap(byPositionImplicitBindingsBuilder);
    this.implicitBindingsByKeyword = Collections.unmodifiableMap(byKeywordImplicitBindingsBuilder);
  }

  /**
   * Pairs an input name with the ids and types it binds implicitly; only the ids (the map's keys)
   * feed the indexes.
   */
  static final class DeferredRuleInputs {
    private final Id name;
    private final Map<Id, Type> bindings;

    public DeferredRuleInputs(Id name, Map<Id, Type> bindings) {
      this.name = name;
      this.bindings = bindings;
    }

    public Id getName() {
      return name;
    }

    public Map<Id, Type> getBindings() {
      return bindings;
    }
  }

  /**
   * Pairs an input name with an error message expression tree; RuleMetadata stores the array and
   * returns it unchanged.
   */
  static final class RuleInputCastErrorOverride {
    private final Id name;
    private final Tree errorMessageTree;

    public RuleInputCastErrorOverride(Id name, Tree errorMessageTree) {
      this.name = name;
      this.errorMessageTree = errorMessageTree;
    }

    public Id getName() {
      return name;
    }

    public Tree getErrorMessageTree() {
      return errorMessageTree;
    }
  }

  public DeferredRuleInputs[] getDeferredRuleInputs() {
    return deferredRuleInputs;
  }

  Map<Id, List<String>> getFeatureToggledRuleInputs() {
    return featureToggledRuleInputs;
  }

  Map<Id, EnumSuggestion> getRuleInputEnumSuggestions() {
    return ruleInputEnumSuggestions;
  }

  public Type getReturnType() {
    return returnType;
  }

  /**
   * True only when a conditional-evaluation dictionary is set and its evalBodyWhen entry is not
   * blank. Check this before calling getEvalBodyWhenKeyword, which reads the dictionary without a
   * null check.
   */
  public boolean supportsConditionalEval() {
    return conditionalBodyEvaluation != null && !Strings.isBlank(getEvalBodyWhenKeyword());
  }

  public String getEvalBodyWhenKeyword() {
    return (String)conditionalBodyEvaluation.getAtKey(EVAL_BODY_WHEN_KEY);
  }

  public String[] getParameterOrdering() {
    return parameterOrdering;
  }

  public boolean isSystemOnly() {
    return systemOnly;
  }

  public TraceLevel getTraceLevel() {
    return traceLevel;
  }

  public Value getDesignViewMetadata() {
    return designViewMetadata;
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return supportedEvaluationEnvironmentTypes;
  }

  public Set<Id> getSystemOnlyParameters() {
    return systemOnlyParameters;
  }

  public RuleInputCastErrorOverride[] getRuleInputCastErrorOverrides() {
    return ruleInputCastErrorOverrides;
  }

  /**
   * A position with no deferred input, including one out of range, yields an empty set rather than
   * null.
   */
  public Set<Id> getImplicitBindingsForInput(int inputPosition) {
    Set<Id> retrieved = implicitBindingsByPosition.get(inputPosition);

    if (retrieved != null) {
      return retrieved;
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Lowercases the name to match the constructor's keys, so "ITEMS" and "items" find the same set;
   * a null or unknown name yields an empty set.
   */
  public Set<Id> getImplicitBindingsForInput(String inputName) {
    if (inputName != null) {
      Set<Id> retrieved = implicitBindingsByKeyword.get(inputName.toLowerCase());
      if (retrieved != null) {
        return retrieved;
      }
    }
    return Collections.emptySet();
  }

  /**
   * Some setters return the builder for chaining and others return void, so calls to the void ones
   * must be separate statements.
   */
  public static class RuleMetadataBuilder {
    public RuleMetadata.DeferredRuleInputs[] deferredRuleInputs;
    private Type returnType;
    private Dictionary conditionalBodyEvaluation;
    public String[] parameterOrdering;
    private Map<Id, List<String>> featureToggledRuleInputs;
    private Map<Id, EnumSuggestion> ruleInputEnumSuggestions;
    private boolean systemOnly;
    public RuleMetadata.RuleInputCastErrorOverride[] ruleInputCastErrorOverrides;
    private TraceLevel traceLevel;
    private Value designViewMetaData;
    private Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes;
    private Set<Id> systemOnlyParameters;

    /**
     * Defaults are tracing off, every evaluation environment supported, empty deferred-input and
     * cast-override arrays, and empty maps. Return type, conditional evaluation, parameter
     * ordering, design-view metadata and system-only parameters stay null unless set.
     */
    public RuleMetadataBuilder() {
      this.traceLevel = TraceLevel.OFF;
      this.supportedEvaluationEnvironmentTypes = EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
      this.deferredRuleInputs = new RuleMetadata.DeferredRuleInputs[0];
      this.ruleInputCastErrorOverrides = new RuleMetadata.RuleInputCastErrorOverride[0];
      this.featureToggledRuleInputs = new HashMap<>();
      this.ruleInputEnumSuggestions = new HashMap<>();
    }

    public void setRuleInputCastErrorOverrides(
        RuleMetadata.RuleInputCastErrorOverride[] ruleInputCastErrorOverrides) {
      this.ruleInputCastErrorOverrides = ruleInputCastErrorOverrides;
    }

    public void setDeferredRuleInputs(RuleMetadata.DeferredRuleInputs[] deferredRuleInputs) {
      this.deferredRuleInputs = deferredRuleInputs;
    }

    public void setParameterOrdering(String[] parameterOrdering) {
      this.parameterOrdering = parameterOrdering;
    }

    public RuleMetadataBuilder setRuleInputEnumSuggestions(Map<Id, EnumSuggestion> ruleInputEnumSuggestions) {
      this.ruleInputEnumSuggestions = ruleInputEnumSuggestions;
      return this;
    }

    public RuleMetadataBuilder setReturnType(Type returnType) {
      this.returnType = returnType;
      return this;
    }

    public RuleMetadataBuilder setConditionalBodyEvaluation(Dictionary conditionalBodyEvaluation) {
      this.conditionalBodyEvaluation = conditionalBodyEvaluation;
      return this;
    }

    public RuleMetadataBuilder setFeatureToggledRuleInputs(Map<Id, List<String>> featureToggledRuleInputs) {
      this.featureToggledRuleInputs = featureToggledRuleInputs;
      return this;
    }

    public RuleMetadataBuilder setSystemOnly(boolean systemOnly) {
      this.systemOnly = systemOnly;
      return this;
    }

    public RuleMetadataBuilder setTraceLevel(TraceLevel traceLevel) {
      this.traceLevel = traceLevel;
      return this;
    }

    public RuleMetadataBuilder setDesignViewMetadata(Value designViewMetaData) {
      this.designViewMetaData = designViewMetaData;
      return this;
    }

    public RuleMetadataBuilder setSupportedEvaluationEnvironmentTypes(Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes) {
      this.supportedEvaluationEnvironmentTypes = supportedEvaluationEnvironmentTypes;
      return this;
    }

    /**
     * Each call builds a new RuleMetadata from the builder's current values.
     */
    public RuleMetadata createRuleMetadata() {
      return new RuleMetadata(this);
    }

    public void setSystemOnlyParameters(Set<Id> systemOnlyParameters) {
      this.systemOnlyParameters = systemOnlyParameters;
    }
  }
}
