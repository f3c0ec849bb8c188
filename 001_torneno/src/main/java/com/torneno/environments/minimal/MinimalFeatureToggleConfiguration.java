/*
 * Answers every feature-toggle query in minimal evaluation with a constant, by overriding
 * DefaultFeatureToggleConfiguration getters with fixed returns. Lookups by name go through the
 * four generic getters, which give false, an empty set or -1 whatever the name or default. The
 * dedicated getters return their own constants. The class holds no fields, so calls can come in
 * any order and each gives the same value every time. Numeric thresholds are -1 and optional
 * tuning values are empty. A few numbers are positive, such as the sampling factor of 1 and the
 * row limit of 500.
 */
package com.torneno.environments.minimal;

import com.torneno.environments.core.DefaultFeatureToggleConfiguration;

import java.time.Duration;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Fixed toggle values for minimal evaluation. Every method ignores its arguments, including any
 * default passed in, so each method always gives the same result. Most toggles are false. The few
 * fixed to true include strict SAIL save validation, default dictionary keys, parallel evaluation
 * and design deployment. Toggles not fixed here keep the values of
 * DefaultFeatureToggleConfiguration.
 */
public class MinimalFeatureToggleConfiguration extends DefaultFeatureToggleConfiguration {

  /**
   * Gives false for any name, so a toggle read by name is off even when the caller's default is
   * true. Only dedicated getters in this class can report true.
   */
  @Override
  public boolean getBoolean(String featureToggleName, boolean defaultValue) {
    return false;
  }

  /**
   * Builds a new, empty, mutable HashSet on each call. A caller that adds to it changes nothing
   * shared, and the next call is empty again.
   */
  @Override
  public Set<String> getSet(String featureToggleName, Set<String> defaultValue) {
    return new HashSet<>();
  }

  /**
   * Works the same way as getSet, but for integer sets: a fresh empty set each time, whatever the
   * name or default.
   */
  @Override
  public Set<Integer> getIntegerSet(String featureToggleName, Set<Integer> defaultValue) {
    return new HashSet<>();
  }

  /**
   * Gives -1 for every name and default. A caller reading a count or limit by name gets -1, not
   * the default it passed.
   */
  @Override
  public int getInt(String featureToggleName, int defaultValue) {
    return -1;
  }

  @Override
  public boolean areHomeFeaturesEnabled() {
    return false;
  }

  @Override
  public boolean isSearchServerEnabled() {
    return false;
  }

  @Override
  public boolean isActiveUsersTrackingEnabled() {
    return false;
  }

  @Override
  public boolean enablePrometheusMetrics() {
    return false;
  }

  @Override
  public boolean enableAppianEngineeringFeatures() {
    return false;
  }

  public boolean areInternalPluginFunctionsEnabled() {
    return false;
  }

  @Override
  public boolean isSystemAppsEditingEnabledByDefault() {
    return false;
  }

  @Override
  public boolean shouldSamlLogoutUsingUsername() {
    return false;
  }

  @Override
  public boolean isDataCallTrackingEnabled() {
    return false;
  }

  /**
   * The argument is not stored. isDataCallTrackingEnabled still reports false after
   * setDataCallTrackingEnabled(true).
   */
  @Override
  public void setDataCallTrackingEnabled(boolean isEnabled) {}

  @Override
  public boolean useElasticSearchForActiveUsersTracking() {
    return false;
  }

  /**
   * Returns null rather than an empty set as getSet does, so callers must check for null before
   * iterating.
   */
  public Set<String> getSailMetricsEndpoints() {
    return null;
  }

  @Override
  public boolean isDevEndpointsEnabled() {
    return false;
  }

  public boolean isStatefulUiEnabled() {
    return false;
  }

  @Override
  public boolean isModelerAutocompleteEnabled() {
    return false;
  }

  @Override
  public boolean isStrictSailSaveValidationEnabled() {
    return true;
  }

  @Override
  public boolean isProcessMemoryCalcEnabled() {
    return false;
  }

  public boolean isMonitoringTabsEnabled() {
    return false;
  }

  @Override
  public boolean useElasticSearchForRuleEvaluationTracking() {
    return false;
  }

  @Override
  public boolean useElasticSearchForDataTypeImpactAnalysis() {
    return false;
  }

  @Override
  public boolean disableImpactAnalysisRealTimeIndexingDuringIxImport() {
    return false;
  }

  @Override
  public boolean enableInternalTestingApplication() {
    return false;
  }

  @Override
  public boolean isAsynchronousTestExecutionEnabled() {
    return false;
  }

  public boolean areAttachmentsAndNotesDeprecated() {
    return false;
  }

  @Override
  public boolean isDteEnabledForDataTypes() {
    return false;
  }

  @Override
  public boolean isDTEEnabledForDataStores() {
    return false;
  }

  @Override
  public boolean isDTEEnabledForProcessModels() {
    return false;
  }

  @Override
  public boolean isDTEEnabledForRules() {
    return false;
  }

  @Override
  public boolean isVirusScanningEnabled() {
    return false;
  }

  @Override
  public boolean isValidationForAdsMigrationEnabled() {
    return false;
  }

  @Override
  public boolean isMdoMetricsEnabled() {
    return false;
  }

  public boolean isDesignerEditorRoleWorkInProgressFeatureEnabled() {
    return false;
  }

  @Override
  public boolean shouldSendCustomDatatypesToWebClientOnLogin() {
    return false;
  }

  @Override
  public boolean isPluginDTEEnabled() {
    return false;
  }

  @Override
  public boolean isPhpMyAdminAuthEnabled() {
    return false;
  }

  @Override
  public boolean isIdIntroDialogEnabled() {
    return false;
  }

  public boolean isPersistentPatchesEnabled() {
    return false;
  }

  public boolean isOmniboxEnabled() {
    return false;
  }

  @Override
  public boolean isRuleRenamingEnabled() {
    return false;
  }

  public boolean isCrossApplicationPatchesEnabled() {
    return false;
  }

  public boolean isSavePerformanceViewEnabled() {
    return false;
  }

  /**
   * This threshold and the other long and int thresholds below it are -1.
   */
  public long getSlowPluginsLogThresholdMs() {
    return -1;
  }

  public long getSlowPluginsLogResultSizeThreshold() {
    return -1;
  }

  public int getEvaluationMetricsSummaryHeapPercentThreshold() {
    return -1;
  }

  /**
   * The sampling factor is 1, unlike the surrounding numeric settings, which are -1.
   */
  public double getEvaluationMetricsSummarySamplingFactor() {
    return 1;
  }

  public long getExpressionsAbortThreshold() {
    return -1;
  }

  public int getAllPluginsLogIntervalMs() {
    return -1;
  }

  public int getAllPluginsLogHeapPercentThreshold() {
    return -1;
  }

  @Override
  public boolean shouldExpressionsAbortOnHighMemory() {
    return false;
  }

  @Override
  public boolean shouldExpressionsAbortForProcessNodes() {
    return false;
  }

  @Override
  public boolean shouldExpressionsAbortForOther() {
    return false;
  }

  @Override
  public boolean forceErrorOnUnexpectedLoggingState() {
    return false;
  }

  public boolean alwaysLogEvaluationStatus() {
    return false;
  }

  /**
   * The poll interval, target heap usage and target GC time are all Optional.empty(), so none of
   * them has a configured value.
   */
  public Optional<Duration> getEvaluationStatusPollInterval() {
    return Optional.empty();
  }

  public Optional<Double> getTargetMaxHeapUsage() {
    return Optional.empty();
  }

  public Optional<Double> getTargetMaxGCTime() {
    return Optional.empty();
  }

  @Override
  public boolean isDefaultKeyInDictionaryEnabled() {
    return true;
  }

  public boolean isRemoteSailDebuggingEnabled() {
    return false;
  }

  @Override
  public boolean isModernRecordTypeListEnabled() {
    return false;
  }

  @Override
  public boolean areRecordTypeIconsEnabled() {
    return false;
  }

  @Override
  public boolean isSelfServiceUsernameChangeEnabled() {
    return false;
  }

  public boolean isShortDesignUrlsEnabled() {
    return false;
  }

  @Override
  public boolean areHomeObjectDiffsEnabled() {
    return false;
  }

  @Override
  public boolean areInProgressObjectDiffsEnabled() {
    return false;
  }

  @Override
  public boolean isApplicationDiffingEnabled() {
    return false;
  }

  @Override
  public boolean isCacheManagementEnabled() {
    return false;
  }

  public boolean isGoogleVisionEnabled() {
    return false;
  }

  @Override
  public boolean isGoogleAnalyticsEnabled() {
    return false;
  }

  public boolean pluginSecurity() {
    return false;
  }

  public boolean useLegacyClient() {
    return false;
  }

  @Override
  public boolean isConnectedEnvironmentsSelfConnectionEnabled() {
    return false;
  }

  @Override
  public boolean validateKnownPasswords() {
    return false;
  }

  public boolean isModernEmailStylingEnabled() {
    return false;
  }

  @Override
  public boolean acceptInvalidDomainForRuleProjection() {
    return false;
  }

  /**
   * Fixed to true. Other true values besides those the class comment names are CSE verification,
   * double-barrelled user name search, locale overriding, auto-refreshing local variables,
   * connected environments for URT, modals for record actions, async design deployment and DDL
   * deployment.
   */
  @Override
  public boolean isModernTempoNavBarEnabled() {
    return true;
  }

  @Override
  public boolean isNewQueryRuleEnabled() {
    return false;
  }

  @Override
  public boolean isConnectedEnvironmentsUiForProcessModelMetricsEnabled() {
    return false;
  }

  public boolean isConnectedEnvironmentsUiForRulePerformanceTrendsEnabled() {
    return false;
  }

  @Override
  public boolean isNonFatalBundledAppsImportEnabled() {
    return false;
  }

  @Override
  public boolean isCSEVerificationEnabled() {
    return true;
  }

  public boolean isHealthCheckEnabled() {
    return false;
  }

  @Override
  public boolean isForumForHealthCheckEnabled() {
    return false;
  }

  @Override
  public boolean isComponentPluginV3Enabled() {
    return false;
  }

  @Override
  public boolean isPreemptiveAuthenticationForWebserviceEnabled() {
    return false;
  }

  @Override
  public boolean isMonitoringEnabled() {
    return false;
  }

  @Override
  public boolean isRecordMetricsGatheringEnabled() {
    return false;
  }

  @Override
  public boolean isSelfTestEndPointEnabled() {
    return false;
  }

  @Override
  public boolean areUrtRecordsEnabled() {
    return false;
  }

  @Override
  public boolean isIdGridFieldCustomDVEnabled() {
    return false;
  }

  @Override
  public boolean isParallelEvaluationEnabled() {
    return true;
  }

  public boolean isPostgreSqlAdminConsoleDatasourcesEnabled() {
    return false;
  }

  @Override
  public boolean isUserNameDoubleBarrelledSearchEnabled() {
    return true;
  }

  @Override
  public boolean isSpringLocaleOverridingEnabled() {
    return true;
  }

  public boolean isReevaluationSequenceSanityCheckingEnabled() {
    return false;
  }

  public boolean isAutoRefreshingLocalVariablesEnabled() {
    return true;
  }

  @Override
  public boolean isConnectedEnvironmentsForUrtEnabled() {
    return true;
  }

  @Override
  public boolean isHibernateFetchAnnotationEnabled() {
    return false;
  }

  @Override
  public boolean canOpenVqdFromDesignViewLocalVariables() {
    return false;
  }

  @Override
  public boolean isRecordTypeDefinitionCacheEnabled() {
    return false;
  }

  public boolean isModernRecordsEnabled() {
    return false;
  }

  public boolean isSitesTaskListEnabled() {
    return false;
  }

  public boolean isIdRecordRelatedActionsCustomDVEnabled() {
    return false;
  }

  public boolean isLocalVariablesValuesDisplayInIDEnabled() {
    return false;
  }

  public boolean isRecordListAutoRefreshEnabled() {
    return false;
  }

  /**
   * Like getSet, returns a fresh empty mutable set on each call.
   */
  public Set<String> getEnabledRecordNews() {
    return new HashSet<>();
  }

  public boolean areModalsForRecordActionsEnabled() {
    return true;
  }

  public boolean isRelatedRecordsEnabledInRtd() {
    return false;
  }

  public boolean isSecurityEnabledInRtd() {
    return false;
  }

  @Override
  public boolean isSearchableDropdownEnabled() {
    return false;
  }

  /**
   * Design deployment, its async form and DDL deployment all return true.
   */
  public boolean isDesignDeploymentEnabled() {
    return true;
  }

  public boolean isAsyncDesignDeploymentEnabled() {
    return true;
  }

  public boolean isSaveFavoriteUserFilterEnabled() {
    return false;
  }

  @Override
  public boolean isNumberRangeFilterEnabled() {
    return false;
  }

  public boolean isDeployDdlsEnabled() {
    return true;
  }

  public boolean addUuidsToRecordActions() {
    return false;
  }

  @Override
  public boolean shouldAutoSuggestInternalFunctions() {
    return false;
  }

  /**
   * A row limit of 500, the only positive int constant among the numeric getters here.
   */
  public int getLocalVariableValuesRowLimit() {
    return 500;
  }

  @Override
  public boolean isRecordTypeVisibilityEnabled() {
    return false;
  }
  public boolean isModernDesignerNavBarEnabled() {
    return false;
  }

  public boolean isFlushRecordHeadersEnabled() {
    return false;
  }

  public boolean isLiteralRecordTypeReferencesEnabled() {
    return false;
  }
}
