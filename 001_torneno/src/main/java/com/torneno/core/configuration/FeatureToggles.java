package com.torneno.core.configuration;

import java.util.Set;

/**
 * Feature toggles for home/appian.
 */
public interface FeatureToggles extends EvaluatorFeatureToggles {

  /**
   * This is the namespace for feature settings that the appian.feature.* note further down refers
   * to. The value holds no trailing dot.
   */
  String APPIAN_FEATURE_PREFIX = "appian.feature";

  /**
   * This redeclares the method without a default. The contract is the one inherited from
   * EvaluatorFeatureToggles; only the parameter name differs.
   */
  @Override
  boolean getBoolean(String name, boolean defaultValue);

  /**
   * Typed counterparts of getBoolean, each taking the setting name and a defaultValue of the
   * returned type.
   */
  Set<String> getSet(String name, Set<String> defaultValue);

  Set<Integer> getIntegerSet(String name, Set<Integer> defaultValue);

  int getInt(String name, int defaultValue);

  /**
   * Unlike EvaluatorFeatureToggles, this interface declares its accessors with no default body, so
   * every method added here must be added to each implementation.
   */
  boolean areHomeFeaturesEnabled();

  boolean isSearchServerEnabled();

  boolean isActiveUsersTrackingEnabled();

  boolean enablePrometheusMetrics();

  boolean enableSelfManagedPrometheusMetrics();

  boolean isSystemAppsEditingEnabledByDefault();

  boolean shouldSamlLogoutUsingUsername();

  boolean isTaskErrorRateLimitingEnabled();

  boolean isDataCallTrackingEnabled();

  /**
   * This is the only setter in the interface, so isDataCallTrackingEnabled can return a different
   * value over time and is best read at the point of use.
   */
  void setDataCallTrackingEnabled(boolean isDataCallTrackingEnabled);

  boolean useElasticSearchForActiveUsersTracking();

  boolean isDevEndpointsEnabled();

  boolean isRemoteFrameworksDevJwtSigningKeyEnabled();

  boolean isModelerAutocompleteEnabled();

  boolean isProcessMemoryCalcEnabled();

  boolean useElasticSearchForRuleEvaluationTracking();

  boolean useElasticSearchForDataTypeImpactAnalysis();

  boolean disableImpactAnalysisRealTimeIndexingDuringIxImport();

  boolean isAsynchronousTestExecutionEnabled();

  /**
   * This one is spelled isDte, while the three methods below use isDTE. A search for the DTE
   * toggles needs both spellings.
   */
  boolean isDteEnabledForDataTypes();

  boolean isDTEEnabledForDataStores();

  boolean isDTEEnabledForProcessModels();

  boolean isDTEEnabledForRules();

  boolean isVexQuickModeEnabled();

  boolean isDataStorePublishedVersionCacheEnabled();

  boolean isValidationForAdsMigrationEnabled();

  boolean isMdoMetricsEnabled();

  /**
   * When true, user  data type definitions are added to web client
   * and included in login response, in addition to system types.
   */
  boolean shouldSendCustomDatatypesToWebClientOnLogin();

  /**
   * Toggle that determines whether or not DTE is enabled for plugin data types, i.e. we will send plugin data type
   * objects to the CDT and consequently the expression compiler.
   *
   * @return Boolean
   */
  boolean isPluginDTEEnabled();

  boolean isPhpMyAdminAuthEnabled();

  boolean isIdIntroDialogEnabled();

  boolean isIdGridFieldCustomDVEnabled();

  boolean isModernRecordTypeListEnabled();

  boolean areRecordTypeIconsEnabled();

  boolean isSelfServiceUsernameChangeEnabled();

  /**
   * @return Whether we should read from the object diff upload table to determine object used. If not set in config
   * return false.
   */
  boolean areInProgressObjectDiffsEnabled();

  /**
   * @return Whether we should read from the object diff recorder table to determine object used. If not set in config
   * return false.
   */
  boolean areHomeObjectDiffsEnabled();

  boolean isApplicationDiffingEnabled();

  /**
   * @return Whether or not Cache Management Admin Console should be enabled
   */
  boolean isCacheManagementEnabled();

  /**
   * @return Whether or not Google Analytics should be enabled for Admin interface
   */
  boolean isGoogleAnalyticsEnabled();

  /**
   * Plugin upload and uploaded plugin hash validation are separate toggles, so either can be on
   * without the other.
   */
  boolean adminConsolePluginUploadEnabled();

  boolean validateUploadedPluginHash();

  /**
   * This is intended to be used both as a fail-safe in order to completely disable this feature.
   * @return Whether self connection is enabled for connected environments.
   */
  boolean isConnectedEnvironmentsSelfConnectionEnabled();

  /**
   * @return Whether we will check new user/reset passwords against a DB-based blacklist
   */
  boolean validateKnownPasswords();

  /**
   * @return Whether we should display the modern tempo nav bar.
   */
  boolean isModernTempoNavBarEnabled();

  /**
   * Toggle that determines whether or not we are querying against the new Ixup list for a given object type (
   * VISIBILITY_DATA_STRUCTURE, VISIBILITY_TRIGGER, VISIBILITY_EXPRESSION_RULE,
   * VISIBILITY_EXPRESSION_RULE, VISIBILITY_VIEW)
   */
  boolean isNewQueryRuleEnabled();

  /**
   * Toggle that determines whether or not the metrics that display within the publish and export process model
   * modals should display using the metrics call made through Connected Environments
   */
  boolean isConnectedEnvironmentsUiForProcessModelMetricsEnabled();

  boolean isDocumentUnderstandingSmartServiceEnabled();

  boolean isNonFatalBundledAppsImportEnabled();

  /**
   * Toggle that determines whether CSE verification is enabled.
   */
  boolean isCSEVerificationEnabled();

  boolean isForumForHealthCheckEnabled();

  boolean isComponentPluginV3Enabled();

  /**
   * Feature toggle that enables the send credentials alongside webservice calls.
   *
   * @return Whether credentials are forcibly sent to the endpoint.
   */
  boolean isPreemptiveAuthenticationForWebserviceEnabled();

  /**
   * Returns whether monitoring(polling for incidents) has been enabled or not
   */
  boolean isMonitoringEnabled();

  boolean isRecordMetricsGatheringEnabled();

  boolean isSelfTestEndPointEnabled();

  boolean areUrtRecordsEnabled();

  boolean isProcessModelerNodeRecommendationEnabled();

  boolean isUserNameDoubleBarrelledSearchEnabled();

  boolean isSpringLocaleOverridingEnabled();

  boolean isConnectedEnvironmentsForUrtEnabled();

  boolean isHibernateFetchAnnotationEnabled();

  boolean canOpenVqdFromDesignViewLocalVariables();

  boolean isRecordTypeDefinitionCacheEnabled();

  boolean isSyncedRecordSourceFilterEnabled();

  boolean isSyncedRecordsRdbmsSchemaCreationEnabled();

  boolean isSyncedRecordsSourceSchemaUpdateFlowsEnabled();

  boolean isSearchableDropdownEnabled();

  boolean isNumberRangeFilterEnabled();

  boolean isTaskForceUpdateEnabled();

  boolean shouldAutoSuggestInternalFunctions();

  boolean isRecordTypeVisibilityEnabled();

  boolean isXbrRecordViewTestPaneEnabled();

  /**
   * Returns whether appian should add the X-Content-Type-Options=nosniff header on endpoints configured to have it.
   */
  boolean isContentTypeOptionsNoSniffHeaderEnabled();

  /**
   * Returns whether appian should add the Referrer-Policy header on endpoints configured to have it.
   */
  boolean isReferrerPolicyHeaderEnabled();

  /**
   * Returns whether appian should display information to the user about how to authenticate via an in-app-browser.
   * This displays information on site pages that can't be navigated to, AF pages to login with basic auth.
   */
  boolean isInAppBrowserAuthEnabled();

  /**
   * Returns whether or not appian should display security warnings on the site page or not.
   */
  boolean isSecurityWarningsEnabled();

  /**
   * Deprecated
   * Toggle that determines whether or not process history is enabled in kafka.
   */
  boolean isProcessHistoryInKafkaEnabled();

  /**
   * Deprecated
   * For 21.1 use only
   * Toggle that determines whether or not process history is enabled in kafka.
   */
  boolean isProcessHistoryInKafkaEnabled21_1();

  /**
   * Deprecated
   * For 21.2 use only
   * Toggle that determines whether or not process history is enabled in kafka.
   */
  boolean isProcessHistoryInKafkaEnabled21_2();

  /**
   * Toggle that determines whether or not we should use the expr-in-java SAIL executor.
   */
  boolean isExprInJavaExec();

  /**
   * Toggle that enables kProcess (KN) starting and locking processes.
   */
  boolean isKProcessLockingEnabled();

  boolean isRecordPVEnabled();

  /**
   * This toggle enables start process performance optimization for cloud.
   * When this toggle is false - each node of the model is set as its own engine task (as it is done for on-prem and regular tempo).
   * When this toggle is true - nodes affected by mdts are contiguously batched together into engine tasks.
   * When this toggle is true - contiguous nodes unaffected by mdts are run locally (i.e. associated directly with the parent smart service task).
   */
  boolean isStartProcessSmartServiceOptimizationEnabled();

  /**
   * Checks to see if they've opted into enterprise process engine (aka EPEx) for their Appian set up. This
   * feature toggle removes code paths and validation for EPEx models, but EPEx tasks can still run on the normal local
   * engines (so no performance benefits are expected and expressions run in the context like they do for normal expression rules).
   */
  @Override
  boolean isEPExRuntimeEnabled();

  /**
   * Checks to see if they've opted into enterprise process engine (aka EPEx) for their Appian set up. This
   * feature toggle removes code paths and validation for EPEx models, and if EPEx tasks can still run on the normal local
   * engines (so no performance benefits are expected and expressions run in the context like they do for normal expression rules).
   */
  boolean isEPExValidationEnabled();

  /**
   * Whether or not to turn on the guardrails for EPEx expressions that can't be run on K.
   */
  boolean isEPExToKGuardrailsEnabled();

  /**
   * Whether or not we enable start process smart service 3.0 optimizations for EPEx models. This optimizations:
   * 1.) runs java and human nodes in EPEx's distributed tempo
   * 2.) batches java and human nodes together
   * 3.) batches MDTs to the same source as the batch nodes
   * 4.) handles fault tolerance better for EPEx models and does not enter an infinite loop in edge cases
   */
  boolean isStartProcessSmartService3Enabled();

  /**
   * Returns true if EPEx bulk cancellations is enabled. This optimizes the experience of cancelling large numbers of
   *K-based process instances backed by EPEx
   */
  boolean isEPExBulkCancellationEnabled();

  /**
   * Enables timer event (i.e. intermediate event and timer boundary event) support for EPEx processes.
   */
  boolean isEPExTimerEventEnabled();

  /**
   * Deprecated. Enables EPEx build-time phase.
   */
  boolean isEPExBuildTimeEnabled();

  /**
   * Enables the emission of process history events from EPEx. When enabled, process history events are emitted to a Kafka topic.
   * This is separate from the pHistory Protobuf end-to-end migration.
   */
  boolean isEPExProcessHistoryEventEmissionEnabled();

  /**
   * When enabled, EPEx will serialize tasks to Protobuf and gzip before sending them to engines as well as serialize process history to Protobuf.
   * This toggle also controls pagination of pHistory in the operate UI.
   */
  boolean isEPExProtobufHistoryEnabled();

  /**
   * Enable msk encryption for kafka producer and consumer
   */
  boolean isEPExMSKEncryptionEnabled();

  /**
   * Enables EPEx to support using K for process aggregation and help with process instance search. This finishes
   * off the process aggregation support.
   */
  boolean isEPExAggregationAndSearchEnabled();

  /**
   * Enables EPEx email failure alerting e.g. EPEx node, topic, engine down alerting
   */
  boolean isEPExEmailAlertingEnabled();

  /**
   * Enables the creation of the client playback mode engine if configured
   */
  boolean isEPExStepByStepPlaybackEnabled();

  /**
   * Rolls out the early break-out from tasks and move to server startup readiness check failing sooner. When enabled, if,
   * after the defined number of retries, we have yet to connect to full mdts, websockets or EPEx (when EPEx is in use),
   * we will stop the current task execution and retry it. We will also cause the engine server startup process to
   * fail if these 3 servers don't all become available.
   */
  boolean isEarlyWaitForServersBreakoutEnabled();

  /**
   * Enables the engines to automatically handle tasks with too many records
   *
   */
  boolean isMaxNodeInstancesAutoBatch();

  /**
   * Enables the new tempo inline grid for retrieving custom security summary items
   */
  boolean isSecuritySummaryInlineGridsEnabled();

  /**
   * When enabled, Appian RPA specific functionality enabled (e.g. Java SS for RPA devs, etc.)
   */
  boolean isAppianRpaEnabled();

  /**
   * When enabled, new Appian RPA smart services with parameter support are available
   */
  boolean isExecuteRoboticProcessSmartServiceV2();

  /**
   * Enables the expression function that returns the expression for a CDT
   */
  boolean isExtractExpressionEnabled();

  /**
   * Forces user sync for when new RPA users are "imported" from Maestro and sent to Maestro -> Maestro will then broadcast them
   * to RPA. Set this toggle to true when businesses are only using Serverless RPA.
   */
  boolean isAppianRpaUserSyncEnabled();

  /**
   * Enables Follow Post Redirects
   */
  boolean isFollowPostRedirectsEnabled();

  // The following toggles are disabled by default. If not set in appian.feature.*, considered disabled
  boolean isHibernateEventListenerForReplicaEnabled();

  boolean isBatchingUpdatesForReplicaEnabled();

  boolean isUserUpsertAsAdminEnabled();

  /**
   * When enabled, allow for exporting of CDTs that contain Web API as Open API
   * spec. Used for exporting CDTs that are only used indirectly by CDTs with Web API.
   */
  boolean isExportWebApiAsOpenApiEnabled();

  /**
   * When enabled, tenant logs the disk usage metrics in datadog
   */
  boolean isDiskUsageMetricsLoggingEnabled();

  /**
   * When enabled, tenant logs the News publishing metrics in datadog
   */
  boolean isNewsMetricsLoggingEnabled();

  /**
   * Enables Custom Fields, Custom Metadata, and Custom dropdown
   */
  boolean areCustomFieldsEnabled();

  /**
   * This toggle makes sure for customers who want the sail error messages that error
   * messages are always friendly sail error messages.
   */
  boolean areFriendlySailErrorMessagesEnabled();

  /**
   * Enables RPA Studio v2 client-side support for direct deployment endpoints
   *
   * @return boolean
   */
  boolean isDeploymentEndpointEnabled();

  /**
   * Returns true if generation of opaque links for tasks is enabled in a system.
   */
  boolean areOpaqueTaskLinksEnabled();

  /**
   * Returns true if the generated opaque urls for tasks should be short urls.
   */
  boolean areShortOpaqueTaskLinksEnabled();


  /**
   * Returns the internal rpa url to use instead of relaying to prod's bulk download endpoints.
   */
  String getInternalRpaUrl();

  /**
   * Used to enable/disable the Guidance mode available within the Expression Editor.
   */
  boolean isGuidanceEnabled();

  /**
   * Used to enable/disable the persistence of logins in Guidance mode.
   */
  boolean isGuidanceSecurityPersistenceEnabled();

  /**
   * Used to enable/disable Guidance mode within the Site expressions.
   */
  boolean isSiteExpressionGuidanceEnabled();

  /**
   * Enables the full calculation of object dependencies.
   * @return boolean
   */
  boolean isFullObjectDependencyCalculationEnabled();

  /**
   * Value which controls whether or not Web APIs can receive multipart documents.
   */
  boolean isWebApiReceiveMultipartDocsEnabled();

  /**
   * Enables returning large responses in webapi integrations.
   * @return boolean
   */
  boolean isLargeIntegrationResponseEnabled();

  /**
   * To be used when CDT based expression backed records are synced to databases via SQL Transformers.
   */
  boolean isSyncedExpressionBackedRecordTypeEnabled();

  /**
   * When enabled, prevents client side caching of deployment resources and provides user deployment information via
   * analytics dat logged in Grafana and Datadog.
   */
  boolean isDeploymentAuditingEnabled();

  /**
   * Enables strict validation and error reporting of SAML.
   */
  boolean isSamlAdditionalAssertionValidationEnabled();

  /**
   * Feature toggles should be used to enable or disable UIs/features/capabilities that need to be tested during our regular
   * deployments to customers.
   */
  boolean isFeatureFlagsEnabled();

  /**
   * Flag for toggling metric histograms on and off.
   */
  boolean areSplitPointMetricHistogramsEnabled();

  /**
   * This flag overrides the object favicon and enforces Appian logo across all objects in a site.
   */
  boolean isObjectFaviconEnabled();

  /**
   * When enabled, the Appian Community Edition migration UI will be enabled.
   */
  boolean isCommunityEditionInstanceEnabled();

  /**
   * When enabled, multiple archived Community Edition applications will be migrated to Community Edition.
   */
  boolean isMultiCommunityEditionInstanceEnabled();

  boolean isVersionMergeEnabled();

  /**
  * Enables the Process Model Guidance Mode.
  *
  * @return boolean
  */
  boolean isProcessModelGuidanceEnabled();

  /**
  * Changes how RecordListDataSets respond when query refresh is set and the source can't be queried.
  *
  * @return boolean
  */
  boolean isRecordGridQueryErrorHandlingEnabled();

  /**
  * When the Record Type source becomes unreachable, the Record List editor contains all of the fields instead of
  * just the ones that were there when the source became unreachable. Enabling this flag will change this behavior.
  * In the other Record Data Editors, they do not have the right properties to use the beforeResponse value so these
  * editors must be changed to set this property.
  *
  * @return boolean
  */
  boolean isUnpersistedSourceRecordListEditEnabled();

  /**
   * Enables the Guidance Mode available within Expression Based Rules and their Constants.
   */
  boolean isExpressionRuleExpressionGuidanceEnabled();

  /**
   * Enables the Guidance Mode available within the Interface Expressions.
   */
  boolean isInterfaceExpressionGuidanceEnabled();

  /**
   * Enables the Guidance Mode available within Web API Expressions
   *
   * @return boolean
   */
  boolean isWebApiExpressionGuidanceEnabled();

  /**
   * Enables the Guidance Mode available within the Record Type Expressions
   */
  boolean isRecordTypeExpressionGuidanceEnabled();

  /**
   * Enables Guidance Mode in Decisions.
   */
  boolean isDecisionExpressionGuidanceEnabled();

  /**
   * Enables Guidance Mode in RPA expressions.
   *
   * @return boolean
   */
  boolean isRpaExpressionGuidanceEnabled();

  /**
   * Enables Guidance Mode in Outbound Integrations.
   */
  boolean isOutboundIntegrationExpressionGuidanceEnabled();

  /**
   * Used to enable/disable the new message integration tab.
   */
  boolean isMessageIntegrationEnabled();

  /**
   * Enables Guidance Mode in Datatype Design.
   *
   * @return datatype reference guidance
   */
  boolean isDatatypeDesignGuidanceEnabled();

  /**
   * Feature toggle to enable disabling fully required validation in the picker
   *
   * @return should the fully required validation be relaxed
   */
  boolean isRelaxedPickerValidationEnabled();

  /**
   * Controls the WSDLURLLock behavior.
   */
  boolean isWSDLURLLockEnabled();

  /**
   * Allow the non-object-rendering ldap user search function to be used on Kodiak-based data sources.
   */
  boolean isNonObjectReturningLdapUserSearchEnabled();

  /**
   * Enables use of new "!robotic-process-automation.svg#robotic-process-automation" Appian design icon in place of the "paw" icon used previously
   *
   * @return boolean
   */
  boolean isCreateRoboticProcessIconEnabled();

  /**
   * Allows users to oversee content diffs of Documents in the admin console
   *
   * @return boolean
   */
  boolean isDocumentContentDiffEnabled();

    /**
     * Enables optimized clearing of the WSDL cache
     *
     * @return boolean
     */
  boolean isOptimizedWSDLCacheClearingEnabled();

  /**
   * Enable/disables distribution of expr-in-K transaction ids
   *
   * @return boolean
   */
  boolean isDistributedEngineTransactionIdTrackingEnabled();
  /**
   * Toggle for custom image for serverless portal
   */
  boolean isCustomServerlessSailImageForPortalsEnabled();

  /*
   * Enable/disables AI Document Chat service. This is AI that allows end users to ask questions on a single document.
  */
  boolean isDocumentChatEnabled();

  boolean isProcessMiningApiEnabled();

  /**
   * When enabled, allows users with ADMINISTER MONITORING to access the Site Logging Service endpoints.
   * These endpoints are what support select Site Page views (site results, errors, monitoring)
   */
  boolean isSiteLoggingServiceEnabled();

  /**
   * Enable/disables Drag and Drop on the Interface Layout Fields
   *
   * @return boolean
   */
  boolean isDragNDropInterfacesEnabled();

  /**
   * Enable/disables translation sets
   *
   * @return boolean
   */
  boolean isTranslationSetEnabled();

  boolean isTranslationDynamicStringEnabled();

  boolean isTranslationStringMoveEnabled();

  /**
   * These five overrides drop the false defaults from EvaluatorFeatureToggles, so every
   * FeatureToggles implementation must supply a value for each.
   */
  @Override
  boolean gridFieldRecordReferenceVisitorEnabled();

  @Override
  boolean fieldTrackerRuleReferenceFallbackEnabled();

  @Override
  boolean fieldTrackerDeferredRuleInputFallbackEnabled();

  @Override
  boolean fieldTrackerLoopingFunctionFallbackEnabled();

  @Override
  boolean fieldTrackerRecursiveRuleFallbackEnabled();

  /**
   * The public modifier is implicit on interface methods and changes nothing. Each object storage
   * area has its own toggle.
   */
  public boolean isAttemptObjectStorageForContentDocs();
  public boolean isObjectStorageForPluginsEnabled();
  public boolean isObjectStorageForMinisAndNotesEnabled();
  public boolean isObjectStorageForAppianKeystoreEnabled();
  public boolean isObjectStorageForProcessModelsEnabled();
  public boolean isObjectStorageForArchivedProcessesEnabled();
  /**
   * When enabled, SAIL expression using the new XPath processor.
   */
  public boolean isXpathNewApiEnabled();

  /**
   * When enabled, detailed thread names are used
   */
  public boolean isDetailedThreadNameEnabled();

  /**
   * When enabled, users will be able to open Design & Edit corresponding to the
   * Channels 2.0 -> Studio flow
   */
  @Override
  boolean isStudioEnabled();

  /**
   * When enabled, access Portals Control Panel
   */
  boolean isControlPanelEnabled();

  /**
   * When enabled, Control Panel & Application Editing will render the Record Hierarchy metadata
   */
  boolean isControlPanelRecordHierarchyMetadataEnabled();

  /**
   * When enabled, allows the creation of portals from the "Add object" menu in the Appian MPR
   */
  public boolean isControlPanelNewObjectMenuEnabled();

  /**
   * When enabled, evaluates the {@code ri} returnlink type.
   */
  @Override
  boolean isCustomReturnLinkEnabled();

  /**
   * Gates the RTD Preview in ControlPanel.
   */
  boolean isManageDataRTDPreviewEnabled();

  /**
   * Gates the RTD Edit in ControlPanel.
   */
  boolean isManageDataRTDEditEnabled();

  /**
  * This feature turns on record field metadata in hybrid record card's.
  * */
   @Override
   boolean isRecordFieldMetadataEnabled();
  
  /**
   * This feature triggers evaluation cache & results cache clearing upon 
   * updates to rule and data candidates that invalidate dependent rules.
   */
   @Override
   boolean isRulesCacheVersioningEnabled();

  /**
   * Toggle turns on reformatting datetimes with the legacy locale with double quotes as the single quote output
   * if the original input contains one.
   */
  @Override
  boolean isFixLocaleQuoteFormattingEnabled();


  /**
   * The Record Type Record Card component now has support for rendering documents.
   */
  boolean isRecordDocumentsEnabled();

  /**
   * The Record Type Record Card component now supports for customizing Data Palette
   */
  boolean isDataPaletteEnabled();

  /**
   * Pipeline Validation State represents the different states during application validation
   */
  boolean isValidationGuidedModeEnabled();
}
