package com.torneno.core.configuration;

import com.torneno.core.expr.AppianScriptContext;

import java.util.Optional;

/**
 * This class provides a set of feature toggles for the evaluator on both cloud and on-prem deployments.
 */
public interface EvaluatorFeatureToggles {
  /**
   * This feature toggle determines whether or not expression rules allow the apply() function
   * referencing a rule that is not defined correctly. The expectation is
   * toggle should remain false in all environments except for on-demands performing a
   * safe-harbor'd restore.
   */
  String ACCEPT_INVALID_DOMAIN_FOR_RULE_PROJECTION = "acceptInvalidDomainForRuleProjection";

  /**
   * Feature toggle that enables tracking function calls, chart rule usage, and other metrics using product metrics service.
   */
  String ARE_FUNCTION_CALL_PRODUCT_METRICS_ENABLED = "functionCallProductMetrics.enabled";

  /**
   * These three keys carry no description. Each has a matching accessor below that returns false
   * by default, and that default never reads the key.
   */
  String COLLECT_INTERNAL_MEMORY_LOGS = "internal.memoryLogs";
  String ENABLE_APPIAN_ENGINEERING_FEATURES = "appian-engineering";
  String ENABLE_INTERNAL_TESTING_APPLICATION = "dx.internalTestingApplication";

  /**
   * Enables more efficient discovery of lazy binding arguments in the evaluation cache which should result in more
   * memory savings.
   */
  String FAST_LAZY_BINDINGS_DISCOVERY_ENABLED = "sail.fastLazyBindingsDiscovery.enabled";

  /**
   * Throws exceptions from the error handling logic related to logging that devs should not expect
   * in normal operations.
   */
  String FORCE_ERROR_ON_UNEXPECTED_LOGGING_STATE = "forceErrorOnUnexpectedLoggingState";

  /**
   * When true a dictionary with default key can be created by just providing a typedvalue to override default param.
   * When false, this was erroring out.
   */
  String IS_DEFAULT_KEY_IN_DICTIONARY_ENABLED = "defaultKeyInDictionary.enabled";
  
  /** Toggle that determines whether dynamic offline analysis is supported. If disabled,
   * expressions will be evaluated immediately rather than being "backpatched" to the client
   * to be evaluated in the browser.
   */
  String IS_DYNAMIC_OFFLINE_ENABLED = "sail.dynamicOffline.enabled";

  /**
   * Removes EPEx code paths and validation-only runtime behavior (when enabled), but still allows EPEx tasks to run.
   * This toggle is of note due to its opposite naming convention
   */
  String IS_EPEX_RUNTIME_ENABLED = "ae.engines.isEPExRuntimeEnabled";

  /** Rolls out the esid sanity checking code. */
  String IS_ESID_SANITY_CHECKING_ENABLED = "sail.esidSanityChecking.enabled";

  /**
   * Rules within apps are renamable. Rules that are referencing the renamed rule will be updated automatically,
   * as will the expr/label for the renamed rule's versions. It also allows for changing the name of the
   * rule's versions.
   */
  String IS_RULE_RENAMING_ENABLED = "ruleRenaming.enabled";

  /**
   * Strict SAIL save validation only given an empty context. It also requires valid inputs, expr-less inputs,
   * and expr-less dependencies.
   */
  String IS_STRICT_SAIL_SAVE_VALIDATION_ENABLED = "strict.sail.save.validation";

  /**
   * This toggle changes the JSON that is generated for lazy-loading simple types.
   */
  String IS_EXTERNALIZE_VALUES_IN_TO_JSON_ENABLED = "sail.externalizeValuesInToJsonEnabled";

  /**
   * Checks to see if we're in prod mode, which can be specified in the appian static config
   * or found to be enabled based on the appian environment.
   */
  String PROD_MODE_ENABLED = "environment.prodMode.enabled";

  /**
   * Enables a versioning system added to the memo store and audit APIs to ensure that these two systems
   * do not accidentally use incompatible design artifact execution models. Enabling the versioning will
   * cause the caches to be purged to ensure no incompatible entries are present in the stores; it can only
   * be disabled as an extreme measure.
   */
  String RULES_CACHE_VERSIONING_ENABLED = "sail.rules.cache.version.enabled";

  /**
   * Abort on running out of memory across the board. A separate toggle to
   * allow aborting for just process nodes is provided below.
   */
  String SHOULD_EXPRESSIONS_ABORT_ON_HIGH_MEMORY = "abortExpressionsOnHighMemory";

  /**
   * Abort on running out of memory for the process nodes.
   *
   * This toggle is not the only condition required for aborting due to OOM. The following
   * are also required:
   * <ul>
   * <li> abort.node.on.oom workflow param</li>
   * <li> Config driven, must-be-enabled process nodes:</li>
   * <ul>
   * <li> mdts.process.nodesThatAbortIfOOMFails</li>
   * <li> customization.asyncTask.node.typesThatAbortIfOOMFails</li>
   * </ul>
   */
  String SHOULD_EXPRESSIONS_ABORT_FOR_PROCESS_NODES = "abortExpressionsOnHighMemory.processNodes.enabled";

  /**
   * Abort on running out of memory for all other types of expressions that are not covered by process nodes,
   * like expression edit window, expression rule, data rb, etc.
   */
  String SHOULD_EXPRESSIONS_ABORT_FOR_OTHER = "abortExpressionsOnHighMemory.other.enabled";

  /** Key used to enable/disable virus scanning of files uploaded to Appian */
  String VIRUS_SCANNING_FEATURE_KEY = "virusScanning.enabled";

  /**
   * Access a boolean feature toggle from Modern Client using a default.
   *
   * @param settingName Name of the setting.
   * @param expressionContext Optionally pass an express context for the property if available.
   * @param defaultValue Default value of the setting
   * @return The default implementation always returns false
   */
  default boolean getBooleanFromModernClientWithFallback(final String settingName, final Optional<AppianScriptContext> expressionContext,
                                                         final boolean defaultValue) {
    // All three parameters are ignored here, so defaultValue has no effect unless an
    // implementation overrides this method.
    return false;
  }

  /**
   * Get a boolen feature toggle value point.
   * @param settingName Name of the setting.
   * @param defaultValue Default to set
   * @return Boolean
   *
   */
  boolean getBoolean(String settingName, boolean defaultValue);

  /**
   * None of the default accessors call getBoolean, so the key constants above only take effect in
   * an implementation that overrides an accessor and reads its key.
   */
  default boolean acceptInvalidDomainForRuleProjection() {
    return false;
  }

  /**
   * Determines if "dynamic thresholds" should be used for split point level threshold calculating
   * when executing them in parallel.
   *
   * @return boolean <code>true</code> if dynamic thresholds should be used, <code>false</code> otherwise.
   */
  default boolean areDynamicParallelThresholdsEnabled() {
    // ParallelKeys.PARALLEL_DYNAMIC_THRESHOLD_ENABLED reads this accessor, so changing the default
    // changes what that key reports.
    return false;
  }

  /**
   * Toggle to enabling the caching of the split point configuration.
   * @return boolean <code>true</code> if split point configuration should be memoized, <code>false</code> otherwise.
   */
   default boolean isSplitPointConfigMemoizationEnabled() {
    // This default is true, so split point configuration is memoized unless an implementation
    // overrides it. ParallelKeys.SPLIT_POINT_CONFIG_MEMOIZATION_ENABLED reads this accessor.
    return true;
  }

  default boolean areFunctionCallProductMetricsEnabled() {
    return false;
  }

  default boolean areLirsShrinkerTimeoutsEnabled() {
    return false;
  }

  default boolean collectInternalMemoryLogs() {
    return false;
  }

  default boolean enableAppianEngineeringFeatures() {
    return false;
  }

  default boolean enableInternalTestingApplication() {
    return false;
  }

  default boolean forceErrorOnUnexpectedLoggingState() {
    return false;
  }

  default boolean isDefaultKeyInDictionaryEnabled() {
    return false;
  }

  default boolean isDynamicOfflineEnabled() {
    // This default is true, so expressions are backpatched to the client unless an implementation
    // turns this off.
    return true;
  }

  default boolean isExternalizeValuesInToJsonEnabled() {
    return false;
  }

  /**
   * Read by ParallelKeys.PARALLEL_LOOPING_ENABLED.
   */
  default boolean isHigherOrderParallelEnabled() {
    return false;
  }

  /**
   * Read by ParallelKeys.PARALLEL_ENABLED. Parallel evaluation stays off unless an implementation
   * overrides this.
   */
  default boolean isParallelEvaluationEnabled() {
    return false;
  }

  default boolean areProdModeOptimizationsEnabled() {
    return false;
  }

  default boolean isFastLazyBindingsDiscoveryEnabled() {
    return false;
  }

  default boolean isEsidSanityCheckingEnabled() {
    return false;
  }

  default boolean isStrictSailSaveValidationEnabled() {
    return false;
  }

  default boolean isVirusScanningEnabled() {
    return false;
  }

  default boolean shouldExpressionsAbortOnHighMemory() {
    // The general abort defaults to true, while the process node and other scopes below default to
    // false.
    return true;
  }

  default boolean shouldExpressionsAbortForProcessNodes() {
    return false;
  }

  default boolean shouldExpressionsAbortForOther() {
    return false;
  }

  default boolean isRuleRenamingEnabled() {
    return false;
  }

  default boolean isBuiltInToDataSubsetEnabled() {
    return true;
  }

  default boolean isSitePageVisibilityAppliedToSysAdminEnabled() {
    return false;
  }

  /**
   * FeatureToggles redeclares this and the four field tracker accessors below as abstract. These
   * false defaults therefore apply only to implementations that do not extend FeatureToggles.
   */
  default boolean gridFieldRecordReferenceVisitorEnabled() {
    return false;
  }

  default boolean fieldTrackerRuleReferenceFallbackEnabled() {
    return false;
  }

  default boolean fieldTrackerDeferredRuleInputFallbackEnabled() {
    return false;
  }

  default boolean fieldTrackerLoopingFunctionFallbackEnabled() {
    return false;
  }

  default boolean fieldTrackerRecursiveRuleFallbackEnabled() {
    return false;
  }

  default boolean isEPExRuntimeEnabled() {
    // Per the key's description, true removes EPEx code paths rather than adding them.
    // FeatureToggles redeclares this as abstract.
    return false;
  }

  default boolean isSolutionApiEnabled() {
    return false;
  }

  default boolean isStudioEnabled() {
    return false;
  }

  default boolean isCustomReturnLinkEnabled() {
    return false;
  }

  default boolean isRulesCacheVersioningEnabled() {
    // This default is true. The key's description says enabling versioning purges the caches, so
    // turning it on clears cached entries.
    return true;
  }

  default boolean isFixLocaleQuoteFormattingEnabled() {
    return true;
  }

  default boolean isRecordFieldMetadataEnabled() {
    return false;
  }

  default boolean isStronglyTypedSearchResultEnabled() {
    return true;
  }

}
