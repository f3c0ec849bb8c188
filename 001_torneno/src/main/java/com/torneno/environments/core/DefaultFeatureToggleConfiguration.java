/*
 * Answers every feature-toggle query of the FeatureToggles interface with a fixed value, with no
 * lookup, configuration source or stored state behind it. Each boolean query returns a literal
 * true or false. The generic key-based getters ignore both the key and the caller's default. The
 * single setter discards its argument, so repeated calls give the same answers in any order. The
 * Kafka process-history query is the one method built from other methods of this class instead of
 * a literal.
 */
package com.torneno.environments.core;

import com.torneno.core.configuration.FeatureToggles;

import java.util.HashSet;
import java.util.Set;

/**
 * Declares no fields, so each override's result comes only from its own body; changing a default
 * means editing the literal in that method, and the answer is the same for every caller and
 * thread.
 */
public class DefaultFeatureToggleConfiguration implements FeatureToggles {
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Both key and defaultValue are ignored: getBoolean("anything", true) returns false, so a
        // caller's fallback of true never takes effect through this class.
        return false;
    }

    @Override
    public Set<String> getSet(String key, Set<String> defaultValue) {
        // Builds a new empty HashSet on each call instead of returning defaultValue; each caller
        // gets its own mutable set, so adding to one result does not change what later calls
        // return.
        return new HashSet<>();
    }

    @Override
    public Set<Integer> getIntegerSet(String key, Set<Integer> defaultValue) {
        // Works like getSet but for integers: the key and the default are ignored and a fresh,
        // empty, mutable set comes back on every call.
        return new HashSet<>();
    }

    @Override
    public int getInt(String key, int defaultValue) {
        // Returns -1 whatever the key or default: getInt("limit", 10) gives -1, not 10, so callers
        // that fall back to their own default get a negative number instead.
        return -1;
    }

    @Override
    public boolean areHomeFeaturesEnabled() {
        // The plain toggles from here on each return one literal, so the answer does not depend on
        // environment, user or call order.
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
    public boolean enableSelfManagedPrometheusMetrics() {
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

    /**
     * Returns false on every call, because the setter below stores nothing this method could read.
     */
    @Override
    public boolean isDataCallTrackingEnabled() {
        return false;
    }

    /**
     * The body is empty, so the argument is dropped; after setDataCallTrackingEnabled(true),
     * isDataCallTrackingEnabled still returns false.
     */
    @Override
    public void setDataCallTrackingEnabled(boolean dataCallTrackingEnabled) {

    }

    @Override
    public boolean useElasticSearchForActiveUsersTracking() {
        return false;
    }

    @Override
    public boolean isDevEndpointsEnabled() {
        return false;
    }

    @Override
    public boolean isRemoteFrameworksDevJwtSigningKeyEnabled() {
        return false;
    }

    @Override
    public boolean isModelerAutocompleteEnabled() {
        return false;
    }

    /**
     * Returns true, unlike the toggles around it, so strict save validation is on by default when
     * this class is used.
     */
    @Override
    public boolean isStrictSailSaveValidationEnabled() {
        return true;
    }

    @Override
    public boolean isProcessMemoryCalcEnabled() {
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
    public boolean isAsynchronousTestExecutionEnabled() {
        return false;
    }

    /**
     * This toggle and the next three, for data types, data stores, process models and rules, all
     * return false, so none of the four object kinds has the feature on by default.
     */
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

    /**
     * Returns true, as does the published-version cache toggle just below.
     */
    @Override
    public boolean isVexQuickModeEnabled() {
        return true;
    }

    @Override
    public boolean isDataStorePublishedVersionCacheEnabled() {
        return true;
    }

    @Override
    public boolean isValidationForAdsMigrationEnabled() {
        return false;
    }

    @Override
    public boolean isMdoMetricsEnabled() {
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

    /**
     * Returns true, and so does the default-key-in-dictionary toggle that follows; the toggles
     * between the two groups return false.
     */
    @Override
    public boolean isTaskErrorRateLimitingEnabled() {
        return true;
    }

    @Override
    public boolean isDefaultKeyInDictionaryEnabled() {
        return true;
    }

    @Override
    public boolean isModernRecordTypeListEnabled() {
        return false;
    }

    @Override
    public boolean areRecordTypeIconsEnabled() {
        return false;
    }

    /**
     * Returns true, so the self-service username change is available by default.
     */
    @Override
    public boolean isSelfServiceUsernameChangeEnabled() {
        return true;
    }

    /**
     * This toggle and the next two all return false, so home diffs, in-progress diffs and
     * application diffing are all off together.
     */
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

    @Override
    public boolean isGoogleAnalyticsEnabled() {
        return false;
    }

    /**
     * Returns true; the upload hash check toggle right after it returns false, and each is decided
     * independently here.
     */
    @Override
    public boolean adminConsolePluginUploadEnabled() {
        return true;
    }

    @Override
    public boolean validateUploadedPluginHash() {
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

    @Override
    public boolean isDocumentUnderstandingSmartServiceEnabled() {
        return false;
    }

    @Override
    public boolean isNonFatalBundledAppsImportEnabled() {
        return false;
    }

    /**
     * Returns true, so the verification this toggle guards is on by default, while the toggles
     * next to it return false.
     */
    @Override
    public boolean isCSEVerificationEnabled() {
        return true;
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

    /**
     * This toggle and the higher-order one below both return true, so parallel evaluation and its
     * higher-order form are on together by default.
     */
    @Override
    public boolean isParallelEvaluationEnabled() {
        return true;
    }

    @Override
    public boolean isHigherOrderParallelEnabled() {
        return true;
    }

    @Override
    public boolean areProdModeOptimizationsEnabled() {
        return false;
    }

    @Override
    public boolean isProcessModelerNodeRecommendationEnabled() {
        return true;
    }

    @Override
    public boolean isUserNameDoubleBarrelledSearchEnabled() { return true; }

    @Override
    public boolean isSpringLocaleOverridingEnabled() {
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
        return true;
    }

    @Override
    public boolean isSyncedRecordSourceFilterEnabled() {
        return true;
    }

    /**
     * This toggle, the source-filter one before it and the source-schema update one after it all
     * return true, so the synced-record features they name are on together.
     */
    @Override
    public boolean isSyncedRecordsRdbmsSchemaCreationEnabled() {
        return true;
    }

    @Override
    public boolean isSyncedRecordsSourceSchemaUpdateFlowsEnabled() {
        return true;
    }

    @Override
    public boolean isSearchableDropdownEnabled() {
        return false;
    }

    @Override
    public boolean isNumberRangeFilterEnabled() {
        return false;
    }

    @Override
    public boolean shouldAutoSuggestInternalFunctions() {
        return false;
    }

    @Override
    public boolean isRecordTypeVisibilityEnabled() {
        return false;
    }

    @Override
    public boolean isTaskForceUpdateEnabled() {
        return true;
    }

    @Override
    public boolean isXbrRecordViewTestPaneEnabled() {
        return true;
    }

    /**
     * Both this toggle and the referrer-policy one below return false, so neither header is turned
     * on by this class.
     */
    @Override
    public boolean isContentTypeOptionsNoSniffHeaderEnabled() {
        return false;
    }

    @Override
    public boolean isReferrerPolicyHeaderEnabled() {
        return false;
    }

    @Override
    public boolean isInAppBrowserAuthEnabled() {
        return false;
    }

    @Override
    public boolean isSecurityWarningsEnabled() {
        return true;
    }

    /**
     * ORs the two release-specific toggles below; since both return false, this returns false.
     * Making either of them return true makes this one true without any change here.
     */
    @Override
    public boolean isProcessHistoryInKafkaEnabled() {
        return isProcessHistoryInKafkaEnabled21_1() || isProcessHistoryInKafkaEnabled21_2();
    }

    /**
     * Read by isProcessHistoryInKafkaEnabled above, so changing this literal also changes that
     * result.
     */
    @Override
    public boolean isProcessHistoryInKafkaEnabled21_1() {
        return false;
    }

    /**
     * The second input to isProcessHistoryInKafkaEnabled; on its own, a true here is enough to
     * make that method return true.
     */
    @Override
    public boolean isProcessHistoryInKafkaEnabled21_2() {
        return false;
    }

    @Override
    public boolean isExprInJavaExec() {
        return false;
    }

    @Override
    public boolean isKProcessLockingEnabled() {
        return false;
    }

    @Override
    public boolean isRecordPVEnabled() {
        return true;
    }

    @Override
    public boolean isStartProcessSmartServiceOptimizationEnabled() {
        return true;
    }

    /**
     * In this group of toggles with the same prefix, only validation, guardrails and bulk
     * cancellation return true; build time, event emission, protobuf history, encryption,
     * aggregation, alerting, playback, runtime and timer events return false.
     */
    @Override
    public boolean isEPExBuildTimeEnabled() {
        return false;
    }

    @Override
    public boolean isEPExProcessHistoryEventEmissionEnabled() {
        return false;
    }

    @Override
    public boolean isEPExProtobufHistoryEnabled() {
        return false;
    }

    @Override
    public boolean isEPExMSKEncryptionEnabled() {
        return false;
    }

    @Override
    public boolean isEPExAggregationAndSearchEnabled() {
        return false;
    }

    @Override
    public boolean isEPExEmailAlertingEnabled() {
        return false;
    }

    @Override
    public boolean isEPExStepByStepPlaybackEnabled() {
        return false;
    }

    @Override
    public boolean isEPExRuntimeEnabled() {
        return false;
    }

    /**
     * Returns true even though the runtime toggle just above returns false; no method here ties
     * one to the other.
     */
    @Override
    public boolean isEPExValidationEnabled() {
        return true;
    }

    @Override
    public boolean isEPExToKGuardrailsEnabled() {
        return true;
    }

    @Override
    public boolean isStartProcessSmartService3Enabled() {
        return false;
    }

    @Override
    public boolean isEPExBulkCancellationEnabled() {
        return true;
    }

    @Override
    public boolean isEPExTimerEventEnabled() {
        return false;
    }

    @Override
    public boolean isEarlyWaitForServersBreakoutEnabled() {
        return false;
    }

    /**
     * Returns true, so automatic batching of node instances is on by default.
     */
    @Override
    public boolean isMaxNodeInstancesAutoBatch() {
        return true;
    }

    @Override
    public boolean isSecuritySummaryInlineGridsEnabled() {
        return true;
    }

    @Override
    public boolean isAppianRpaEnabled() {
        return false;
    }

    @Override
    public boolean isExecuteRoboticProcessSmartServiceV2() {
        return true;
    }

    @Override
    public boolean isExtractExpressionEnabled() {
        return false;
    }

    @Override
    public boolean isAppianRpaUserSyncEnabled() {
        return false;
    }

    @Override
    public boolean isFollowPostRedirectsEnabled() {
        return true;
    }

    /**
     * This toggle and the batching-updates toggle below both return true, so the replica-related
     * behaviours they name are on together.
     */
    @Override
    public boolean isHibernateEventListenerForReplicaEnabled() {
        return true;
    }

    @Override
    public boolean isBatchingUpdatesForReplicaEnabled() {
        return true;
    }

    @Override
    public boolean isUserUpsertAsAdminEnabled() {
        return false;
    }

    @Override
    public boolean isExportWebApiAsOpenApiEnabled() {
        return false;
    }

    @Override
    public boolean isDiskUsageMetricsLoggingEnabled() {
        return false;
    }

    @Override
    public boolean isNewsMetricsLoggingEnabled() {
        return true;
    }

    @Override
    public boolean areCustomFieldsEnabled() {
        return true;
    }

    @Override
    public boolean areFriendlySailErrorMessagesEnabled() {
        return false;
    }

    @Override
    public boolean isDeploymentEndpointEnabled() {
        return true;
    }

    /**
     * Both the opaque and the short opaque task link toggles return true; neither one is derived
     * from the other, so each has to be changed on its own.
     */
    @Override
    public boolean areOpaqueTaskLinksEnabled() {
        return true;
    }

    @Override
    public boolean areShortOpaqueTaskLinksEnabled() {
        return true;
    }

    /**
     * Returns null instead of a URL, so callers get no value at all from this class and need to
     * handle null before using it.
     */
    @Override
    public String getInternalRpaUrl() {
        return null;
    }

    /**
     * The general guidance toggle and every more specific guidance toggle in this class return
     * false, each separately, so no guidance toggle depends on another here.
     */
    @Override
    public boolean isGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isGuidanceSecurityPersistenceEnabled() {
        return false;
    }

    @Override
    public boolean isSiteExpressionGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isDecisionExpressionGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isFullObjectDependencyCalculationEnabled() {
        return false;
    }

    @Override
    public boolean isWebApiReceiveMultipartDocsEnabled() {
        return false;
    }

    @Override
    public boolean isLargeIntegrationResponseEnabled() {
        return false;
    }

    @Override
    public boolean isSyncedExpressionBackedRecordTypeEnabled() {
        return false;
    }

    /**
     * Returns true, so deployment auditing is on by default, as is the extra SAML assertion
     * validation right after it.
     */
    @Override
    public boolean isDeploymentAuditingEnabled(){
        return true;
    }

    @Override
    public boolean isSamlAdditionalAssertionValidationEnabled() {
        return true;
    }

    @Override
    public boolean isFeatureFlagsEnabled() {
        return false;
    }

    @Override
    public boolean areFunctionCallProductMetricsEnabled() {
        return true;
    }

    @Override
    public boolean areSplitPointMetricHistogramsEnabled() {
        return false;
    }

    @Override
    public boolean isObjectFaviconEnabled() {
        return false;
    }

    @Override
    public boolean isCommunityEditionInstanceEnabled() {
        return false;
    }

    @Override
    public boolean isMultiCommunityEditionInstanceEnabled() {
        return false;
    }

    @Override
    public boolean isVersionMergeEnabled() {
        return false;
    }

    @Override
    public boolean isProcessModelGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isRecordGridQueryErrorHandlingEnabled() {
        return false;
    }

    /**
     * Returns true, as does the dynamic offline toggle after it.
     */
    @Override
    public boolean isUnpersistedSourceRecordListEditEnabled() {
        return true;
    }

    @Override
    public boolean isDynamicOfflineEnabled() {
        return true;
    }

    @Override
    public boolean isExpressionRuleExpressionGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isInterfaceExpressionGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isWebApiExpressionGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isRecordTypeExpressionGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isRpaExpressionGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isOutboundIntegrationExpressionGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isMessageIntegrationEnabled() {
        return false;
    }

    @Override
    public boolean isDatatypeDesignGuidanceEnabled() {
        return false;
    }

    @Override
    public boolean isRelaxedPickerValidationEnabled() {
        return false;
    }

    @Override
    public boolean isWSDLURLLockEnabled() {
        return false;
    }

    @Override
    public boolean isNonObjectReturningLdapUserSearchEnabled() {
        return false;
    }

    /**
     * Returns true; the site page visibility toggle that follows returns false.
     */
    @Override
    public boolean isCreateRoboticProcessIconEnabled() {
        return true;
    }

    @Override
    public boolean isSitePageVisibilityAppliedToSysAdminEnabled() {
        return false;
    }

    /**
     * This toggle, the optimized WSDL cache clearing toggle and the distributed transaction id
     * tracking toggle all return true.
     */
    @Override
    public boolean isDocumentContentDiffEnabled() {
        return true;
    }

    @Override
    public boolean isOptimizedWSDLCacheClearingEnabled() {
        return true;
    }

    @Override
    public boolean isDistributedEngineTransactionIdTrackingEnabled() {
        return true;
    }

    @Override
    public boolean isCustomServerlessSailImageForPortalsEnabled() {
        return false;
    }

    @Override
    public boolean isDocumentChatEnabled() {
        return false;
    }

    @Override
    public boolean isProcessMiningApiEnabled() {
        return true;
    }

    @Override
    public boolean isDragNDropInterfacesEnabled() {
        return false;
    }

    @Override
    public boolean isSiteLoggingServiceEnabled() {
        return false;
    }

    /**
     * Turns translation sets on by returning true, while the dynamic-string and string-move
     * toggles below return false; no method here makes them depend on each other.
     */
    @Override
    public boolean isTranslationSetEnabled() {
        return true;
    }

    @Override
    public boolean isTranslationDynamicStringEnabled() {
        return false;
    }

    @Override
    public boolean isTranslationStringMoveEnabled() {
        return false;
    }

    /**
     * Returns true, while the field tracker fallback toggles that follow all return false.
     */
    @Override
    public boolean gridFieldRecordReferenceVisitorEnabled() {
        return true;
    }

    @Override
    public boolean fieldTrackerRuleReferenceFallbackEnabled() {
        return false;
    }

    @Override
    public boolean fieldTrackerDeferredRuleInputFallbackEnabled() {
        return false;
    }

    @Override
    public boolean fieldTrackerLoopingFunctionFallbackEnabled() {
        return false;
    }

    @Override
    public boolean fieldTrackerRecursiveRuleFallbackEnabled() {return false;}

    /**
     * This toggle and the object storage toggles below it, for plugins, minis and notes, keystore,
     * process models and archived processes, each return false, so none of them is on by default.
     */
    @Override
    public boolean isAttemptObjectStorageForContentDocs() {return false;}

    @Override
    public boolean isObjectStorageForPluginsEnabled() {return false;}

    @Override
    public boolean isObjectStorageForMinisAndNotesEnabled() {return false;}

    @Override
    public boolean isObjectStorageForAppianKeystoreEnabled() {return false;}

    @Override
    public boolean isObjectStorageForProcessModelsEnabled() {return false;}

    @Override
    public boolean isObjectStorageForArchivedProcessesEnabled() {return false;}

    /**
     * Returns true, and so does the detailed thread name toggle that follows.
     */
    @Override
    public boolean isXpathNewApiEnabled() {
      return true;
    }

    @Override
    public boolean isDetailedThreadNameEnabled() {
        return true;
    }

    /**
     * Returns false, and so do the control panel toggles below, the record hierarchy metadata and
     * new object menu ones included.
     */
    @Override
    public boolean isStudioEnabled() {
        return false;
    }

    @Override
    public boolean isControlPanelEnabled() {
        return false;
    }

    @Override
    public boolean isControlPanelRecordHierarchyMetadataEnabled() {
        return false;
    }

    @Override
    public boolean isControlPanelNewObjectMenuEnabled() {
        return false;
    }

    @Override
    public boolean isCustomReturnLinkEnabled() {
        return false;
    }

    /**
     * Both the preview and edit toggles return true, so one is never on without the other unless a
     * literal is changed.
     */
    @Override
    public boolean isManageDataRTDPreviewEnabled() {
        return true;
    }

    @Override
    public boolean isManageDataRTDEditEnabled() {
        return true;
    }

    @Override
    public boolean isRecordFieldMetadataEnabled() {
        return true;
    }

    /**
     * This toggle and the locale quote formatting toggle below it both return true.
     */
    @Override
    public boolean isRulesCacheVersioningEnabled() {
        return true;
    }

    @Override
    public boolean isFixLocaleQuoteFormattingEnabled() {
        return true;
    }

    /**
     * The last toggles in the class, for record documents, the data palette and guided validation
     * mode, all return false.
     */
    @Override
    public boolean isRecordDocumentsEnabled() {
        return false;
    }

    @Override
    public boolean isDataPaletteEnabled() { return false; }

    @Override
    public boolean isValidationGuidedModeEnabled() {
        return false;
    }
}
