/*
 * Collects the collaborators an EvaluationEnvironment needs into one mutable object, then hands
 * that object to the EvaluationEnvironment constructor in build(). Callers either start empty
 * through a constructor or init(), or start from initFromExistingEvaluationEnvironment(), which
 * copies most values from the static EvaluationEnvironment accessors. Each setter stores one
 * collaborator and returns this builder, so calls chain and can come in any order. The strict and
 * safe expression transformers are the one linked pair: whichever is set first also fills the
 * other if it is still empty. Only the name is fixed at construction, and it is used only by
 * toString.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.common.monitoring.MemoryPressureComponentMonitor;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.common.monitoring.SolutionMetricsRecorder;
import com.torneno.core.Localization;
import com.torneno.core.cache.PortableAppianCacheFactory;
import com.torneno.core.configuration.PortableSecurityConfiguration;
import com.torneno.core.crypto.CryptographerSupplier;
import com.torneno.core.crypto.EncryptionStringServiceProvider;
import com.torneno.core.data.parsemodel.PortableParseModelExpressionBuilder;
import com.torneno.core.data.parsemodel.PortableParseModelFactory;
import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.ExpressionTransformer;
import com.torneno.core.expr.FunctionCallProductMetricService;
import com.torneno.core.expr.GlobalEvaluationMetrics;
import com.torneno.environments.minimal.PluginsRegister;
import com.torneno.core.expr.PortableFunctionEvaluator;
import com.torneno.core.expr.monitoring.ExpressionsMonitor;
import com.torneno.core.expr.portable.LogRecorder;
import com.torneno.core.expr.portable.PortableDateTimeFormatter;
import com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.PreparedBundle;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.TimeZoneIdProvider;
import com.torneno.core.expr.portable.UserUuidProvider;
import com.torneno.core.expr.portable.ValueObject;
import com.torneno.core.expr.portable.content.ClientContentEngine;
import com.torneno.core.expr.portable.content.FileUploadClientErrorsProvider;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.performance.PerformanceMonitors;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.portable.security.PortableHrefSecurity;
import com.torneno.core.expr.portable.validation.Validation;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.coverage.controllers.CodeCoverageController;
import com.torneno.debugger.DebuggerService;
import com.torneno.expr.server.environment.StatefulUiCacheAccessor;
import com.torneno.tracing.SafeTracer;
import com.torneno.type.formatter.PortableValueFormatter;

import java.util.ResourceBundle;

/**
 * Every collaborator field starts as null and stays null until its setter runs. Nothing here
 * checks that a value is present before build(), so any rule about required collaborators belongs
 * to EvaluationEnvironment. Setters accept null, so passing null clears a value that was set
 * earlier.
 */
public final class EvaluationEnvironmentBuilder {
    /**
     * Provides the {@link DebuggerService} instance in the {@link EvaluationEnvironment}.
     */
    private DebuggerService debuggerService;
    /**
     * Like most fields, this is copied from the configured environment by
     * initFromExistingEvaluationEnvironment; otherwise it stays null until
     * setCodeCoverageController is called.
     */
    private CodeCoverageController codeCoverageController;

    /**
     * Provides working calendars in the {@link EvaluationEnvironment}.
     */
    private WorkingCalendarProvider workingCalendarProvider;

    /**
     * Provides in the {@link EvaluationEnvironment} the instances of {@link Cryptographer}.
     */
    private CryptographerSupplier cryptographerSupplier;

    /**
     * Provides the {@link ExpressionsMonitor} instance in the {@link EvaluationEnvironment}.
     */
    private ExpressionsMonitor expressionsMonitor;

    /**
     * Provides in the {@link EvaluationEnvironment} the factory for caches.
     */
    private PortableAppianCacheFactory appianCacheFactory;

    /**
     * Provides in the {@link EvaluationEnvironment} the instances of {@link EncryptionStringService}.
     */
    private EncryptionStringServiceProvider encryptionStringServiceProvider;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of EnumProvider
     */
    private EnumProvider enumProvider;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of EvaluationStatusService
     */
    private EvaluationStatusService evaluationStatusService;

    /**
     * Provides the {@link EvolutionMetadataProviders} instance in the {@link EvaluationEnvironment}.
     */
    private EvolutionMetadataProviders evolutionMetadataProviders;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of PortableDateTimeFormatter
     */
    private PortableDateTimeFormatter portableDateTimeFormatter;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of StatefulUiCacheAccessor
     */
    private StatefulUiCacheAccessor statefulUiCacheAccessor;

    /**
     * Provides the name of the EvaluationEnvironment when printed.
     */
    private final String name;

    /**
     * Provides in the {@link EvaluationEnvironment} the provider of evaluator feature toggles.
     */
    private EvaluatorFeatureTogglesProvider evaluatorFeatureTogglesProvider;

    /**
     * Provides in the {@link EvaluationEnvironment} a way to monitor a function call
     */
    private FunctionCallProductMetricService functionCallProductMetricService;

    /**
     * Provides in the {@link EvaluationEnvironment} instance of FunctionRepository
     */
    private FunctionRepository functionRepository;

    /**
     * Provides in the {@link EvaluationEnvironment} instance of the plugin replacement FunctionRepository
     */
    private FunctionRepository pluginReplacementFunctionRepository;

    /**
     * Provides in the {@link EvaluationEnvironment} instance of GlobalEvaluationMetrics
     */
    private GlobalEvaluationMetrics globalEvaluationMetrics;

    /**
     * Provides the {@link Localization} in the {@link EvaluationEnvironment}.
     */
    private Localization localization;

    /**
     * Provides access to debug logs in the {@link EvaluationEnvironment}.
     */
    private LogRecorder logRecorder;

    /**
     * Provides in the {@link EvaluationEnvironment} access to the {@link PerformanceMonitors} in use.
     */
    private PerformanceMonitors performanceMonitors;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link PluginsRegister}.
     */
    private PluginsRegister pluginsRegister;

    /**
     * Provides in the {@link EvaluationEnvironment} access to the {@link PortableContentVersionService}.
     */
    private PortableContentVersionService portableContentVersionService;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link PortableFunctionEvaluator}.
     */
    private PortableFunctionEvaluator portableFunctionEvaluator;

    /**
     * Provides in the {@link EvaluationEnvironment} access to portable security
     */
    private PortableHrefSecurity portableHrefSecurity;

    /**
     * Provides in the {@link EvaluationEnvironment} access to the {@link PortableOpaqueUrlBuilder}.
     */
    private PortableOpaqueUrlBuilder portableOpaqueUrlBuilder;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link PreparedBundle}.
     */
    private PreparedBundle preparedBundle;

    /**
     * Provides in the {@link EvaluationEnvironment} access to reevaluation metrics
     */
    private ReevaluationMetrics reevaluationMetrics;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link RuleRepository}.
     */
    private RuleRepository ruleRepository;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link ServiceMatchGenerator}.
     */
    private ServiceMatchGenerator serviceMatchGenerator;

    /**
     * Provides the {@link SettingsProvider} instance in the {@link EvaluationEnvironment}.
     */
    private SettingsProvider settingsProvider;

    /**
     * Provides the {@link ExecutorProvider} instance in the {@link EvaluationEnvironment}.
     */
    private ExecutorProvider executorProvider;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link Thunk}.
     */
    private Thunk thunk;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link TimeZoneIdProvider}.
     */
    private TimeZoneIdProvider timeZoneIdProvider;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance to enable tracing.
     */
    private SafeTracer tracer;

    /**
     * Provides in the {@link EvaluationEnvironment} the instances of {@link ExpressionTransformer}.
     */
    private ExpressionTransformer.StrictExpressionTransformer strictExpressionTransformer;
    /**
     * Linked to strictExpressionTransformer: whichever of the two setters finds the other field
     * null fills it by wrapping the transformer it was given. This means setting only one of them
     * yields a builder with both set.
     */
    private ExpressionTransformer.SafeExpressionTransformer safeExpressionTransformer;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of ValueObject
     */
    private ValueObject valueObject;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link Validation}.
     */
    private Validation validationOverride;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link PortableSecurityConfiguration}.
     */
    private PortableSecurityConfiguration securityConfiguration;

    /**
     * Provides in the {@link EvaluationEnvironment} the instance of {@link UserUuidProvider}, which returns the
     * UUID of the current user.
     */
    private UserUuidProvider userUuidProvider;

    /**
     * Provides in the {@link EvaluationEnvironment} a way to monitor a product metric
     */
    private ProductMetricsRecorder productMetricsRecorder;

    /**
     * Provides in the {@link EvaluationEnvironment} the factory for literal object references.
     */
    private PortableLiteralObjectReferenceFactory literalObjectReferenceFactory;

    /**
     * Provides in the {@link EvaluationEnvironment} the factory for literal storage types.
     */
    private PortableLiteralStorageTypeFactory literalStorageTypeFactory;

    /**
     * Provides in the {@link EvaluationEnvironment} the portable implementation responsible for formatting values.
     */
    private PortableValueFormatter valueFormatter;

    /**
     * Provides in the {@link EvaluationEnvironment} the portable implementation responsible for providing features specific
     * to the record type.
     */
    private PortableRecordTypeFacade recordTypeFacade;

    /**
     * Provides in the {@link EvaluationEnvironment} a way to monitor a solution metric
     */
    private SolutionMetricsRecorder solutionMetricsRecorder;


    /**
     * Common portable content logic.
     */
    private ClientContentEngine clientContentEngine;

    /**
     * Error provider for client-specific errors related to FileUploads.
     */
    private FileUploadClientErrorsProvider fileUploadClientErrorsProvider;

    /**
     * Validator for parsing and validating DateTime.
     */
    private DateTimeValidator dateTimeValidator;

    /**
     * Control used to configure resource bundle loading in the {@link EvaluationEnvironment}.
     */
    private ResourceBundle.Control resourceBundleControl;

    /**
     * One of the three fields (with portableContentVersionService and securityConfiguration) that
     * initFromExistingEvaluationEnvironment does not copy. A builder made that way keeps it null
     * unless setHeapSpaceMonitor is called afterwards.
     */
    private MemoryPressureComponentMonitor heapSpaceMonitor;
    
    /**
     * ParseModel factory, to construct parseModels in the {@link EvaluationEnvironment}.
     */
    private PortableParseModelFactory<?> portableParseModelFactory;
    
    /**
     * ParseModelExpressionBuilder, to construct un-parsed expressions in the {@link EvaluationEnvironment}
     */
    private PortableParseModelExpressionBuilder portableParseModelExpressionBuilder;

    /**
     * Labels the builder "default". This label differs from the "defaultInit" that init() uses, so
     * toString shows which entry point created a builder.
     */
    public EvaluationEnvironmentBuilder() {
        this("default");
    }

    /**
     * The name is stored as given, with no null check. A null name makes toString return null
     * instead of a string.
     */
    public EvaluationEnvironmentBuilder(String name) {
        this.name = name;
    }

    /**
     * Passes this builder itself, not a copy of its fields, to the EvaluationEnvironment
     * constructor. Each call makes a new environment from whatever the builder holds at that
     * moment. How the constructor fills in missing values is decided there.
     */
    public EvaluationEnvironment build() {
        return new EvaluationEnvironment(this);
    }

    /**
     * Same as new EvaluationEnvironmentBuilder("defaultInit"). It is a static entry point so a
     * chain of setters can start without writing new.
     */
    public static EvaluationEnvironmentBuilder init() {
        return init("defaultInit");
    }

    /**
     * Only forwards to the one-argument constructor. No other state is set, so every collaborator
     * is null until set.
     */
    public static EvaluationEnvironmentBuilder init(String name) {
        return new EvaluationEnvironmentBuilder(name);
    }

    /**
     * Builds a builder preloaded from the environment that is already configured. The caller can
     * then override a few collaborators with more setters before build() and keep everything else
     * as it is. Three fields are not copied: portableContentVersionService, securityConfiguration
     * and heapSpaceMonitor, so they come back null. The name is "existing".
     */
    public static EvaluationEnvironmentBuilder initFromExistingEvaluationEnvironment() {
        // Throws only when both checks are false. With a bootstrap configuration but no full one,
        // the copy goes ahead, and each getter returns whatever that bootstrap state holds, which
        // may include nulls.
        if (!EvaluationEnvironment.isConfigured() && !EvaluationEnvironment.bootstrapIsConfigured()) {
            throw new IllegalStateException("Caller must ensure an evaluation environment is configured.");
        }
        // The safe transformer is set before the strict one in this chain. From a fresh builder,
        // setSafeExpressionTransformer(s) stores s and, because strict is still null, sets strict
        // to a new StrictExpressionTransformer wrapping s. Then setStrictExpressionTransformer(t)
        // replaces that with t and leaves s alone, because safe is no longer null. The result is
        // the copied pair. If the safe getter returns null, the strict setter instead builds a new
        // SafeExpressionTransformer wrapping t. Validation is read through getValidation into the
        // validationOverride field.
        return EvaluationEnvironmentBuilder.init("existing")
                .setCalendarProvider(EvaluationEnvironment.getCalendarProvider())
                .setCodeCoverageController(EvaluationEnvironment.getCodeCoverageController())
                .setCryptographerSupplier(EvaluationEnvironment.getCryptographerSupplier())
                .setDateTimeValidator(EvaluationEnvironment.getDateTimeValidator())
                .setDebuggerService(EvaluationEnvironment.getDebuggerService())
                .setExpressionsMonitor(EvaluationEnvironment.getExpressionsMonitor())
                .setEncryptionStringServiceProvider(EvaluationEnvironment.getEncryptionStringServiceProvider())
                .setEnumProvider(EvaluationEnvironment.getEnumProvider())
                .setEvaluationStatusService(EvaluationEnvironment.getEvaluationStatusService())
                .setEvolutionMetadataProviders(EvaluationEnvironment.getEvolutionMetadataProviders())
                .setExecutorProvider(EvaluationEnvironment.getExecutorProvider())
                .setEvaluatorFeatureTogglesProvider(EvaluationEnvironment.getEvaluatorFeatureTogglesProvider())
                .setFunctionCallProductMetricService(EvaluationEnvironment.getFunctionCallProductMetricService())
                .setFunctionRepository(EvaluationEnvironment.getFunctionRepository())
                .setLiteralObjectReferenceFactory(EvaluationEnvironment.getLiteralObjectReferenceFactory())
                .setLiteralStorageTypeFactory(EvaluationEnvironment.getLiteralStorageTypeFactory())
                .setAppianCacheFactory(EvaluationEnvironment.getAppianCacheFactory())
                .setPluginReplacementFunctionRepository(EvaluationEnvironment.getPluginReplacementFunctionRepository())
                .setGlobalEvaluationMetrics(EvaluationEnvironment.getGlobalEvaluationMetrics())
                .setLocalization(EvaluationEnvironment.getLocalization())
                .setLogRecorder(EvaluationEnvironment.getLogRecorder())
                .setPerformanceMonitors(EvaluationEnvironment.getPerformanceMonitors())
                .setPluginsRegister(EvaluationEnvironment.getPluginsRegister())
                .setPortableDateTimeFormatter(EvaluationEnvironment.getPortableDateTimeFormatter())
                .setPortableFunctionEvaluator(EvaluationEnvironment.getPortableFunctionEvaluator())
                .setPortableHrefSecurity(EvaluationEnvironment.getPortableHrefSecurity())
                .setPortableOpaqueUrlBuilder(EvaluationEnvironment.getPortableOpaqueUrlBuilder())
                .setPreparedBundle(EvaluationEnvironment.getPreparedBundle())
                .setProductMetricsRecorder(EvaluationEnvironment.getProductMetricsRecorder())
                .setRecordTypeFacade(EvaluationEnvironment.getRecordTypeFacade())
                .setReevaluationMetrics(EvaluationEnvironment.getReevaluationMetrics())
                .setResourceBundleControl(EvaluationEnvironment.getResourceBundleControl())
                .setRuleRepository(EvaluationEnvironment.getRuleRepository())
                .setSafeExpressionTransformer(EvaluationEnvironment.getSafeExpressionTransformer())
                .setServiceMatchGenerator(EvaluationEnvironment.getServiceMatchGenerator())
                .setSettingsProvider(EvaluationEnvironment.getSettingsProvider())
                .setSolutionMetricsRecorder(EvaluationEnvironment.getSolutionMetricsRecorder())
                .setStatefulUiCacheAccessor(EvaluationEnvironment.getStatefulUiCacheAccessor())
                .setStrictExpressionTransformer(EvaluationEnvironment.getStrictExpressionTransformer())
                .setThunk(EvaluationEnvironment.getThunk())
                .setTimeZoneIdProvider(EvaluationEnvironment.getTimeZoneIdProvider())
                .setTracer(EvaluationEnvironment.getTracer())
                .setUserUuidProvider(EvaluationEnvironment.getUserUuidProvider())
                .setValidationOverride(EvaluationEnvironment.getValidation())
                .setValueFormatter(EvaluationEnvironment.getValueFormatter())
                .setValueObject(EvaluationEnvironment.getValueObject())
                .setClientContentEngine(EvaluationEnvironment.getClientContentEngine())
                .setFileUploadClientErrorsProvider(EvaluationEnvironment.getFileUploadClientErrorsProvider())
                .setPortableParseModelFactory(EvaluationEnvironment.getPortableParseModelFactory())
                .setPortableParseModelExpressionBuilder(EvaluationEnvironment.getPortableParseModelExpressionBuilder());
    }

    /**
     * Returns only the label given at construction, such as "default", "defaultInit" or
     * "existing". It does not describe the collaborators, so two builders with the same name print
     * the same.
     */
    @Override
    public String toString() {
        return this.name;
    }

    public DebuggerService getDebuggerService() {
        return debuggerService;
    }

    /**
     * Like every setter below, it assigns the field directly and returns this so calls can be
     * chained. Calling it again overwrites the earlier value, and passing null clears it.
     */
    public EvaluationEnvironmentBuilder setDebuggerService(DebuggerService debuggerService) {
        this.debuggerService = debuggerService;
        return this;
    }

    public CodeCoverageController getCodeCoverageController() {
        return codeCoverageController;
    }

    public EvaluationEnvironmentBuilder setCodeCoverageController(final CodeCoverageController codeCoverageController) {
        this.codeCoverageController = codeCoverageController;
        return this;
    }

    /**
     * The accessor names say calendar provider, but they read and write the
     * workingCalendarProvider field. initFromExistingEvaluationEnvironment copies it through
     * EvaluationEnvironment.getCalendarProvider.
     */
    public WorkingCalendarProvider getCalendarProvider() {
        return workingCalendarProvider;
    }

    public EvaluationEnvironmentBuilder setCalendarProvider(WorkingCalendarProvider workingCalendarProvider) {
        this.workingCalendarProvider = workingCalendarProvider;
        return this;
    }

    public CryptographerSupplier getCryptographerSupplier() {
        return cryptographerSupplier;
    }

    public EvaluationEnvironmentBuilder setCryptographerSupplier(CryptographerSupplier cryptographerSupplier) {
        this.cryptographerSupplier = cryptographerSupplier;
        return this;
    }

    public ExpressionsMonitor getExpressionsMonitor() {
        return expressionsMonitor;
    }

    /**
     * The parameter is named monitor, but it is stored in expressionsMonitor and nowhere else.
     */
    public EvaluationEnvironmentBuilder setExpressionsMonitor(ExpressionsMonitor monitor) {
        this.expressionsMonitor = monitor;
        return this;
    }

    public PortableAppianCacheFactory getAppianCacheFactory() {
        return appianCacheFactory;
    }

    public EvaluationEnvironmentBuilder setAppianCacheFactory(PortableAppianCacheFactory appianCacheFactory) {
        this.appianCacheFactory = appianCacheFactory;
        return this;
    }

    /**
     * The matching setter, setEncryptionStringServiceProvider, comes further down, after the
     * StatefulUiCacheAccessor accessors.
     */
    public EncryptionStringServiceProvider getEncryptionStringServiceProvider() {
        return encryptionStringServiceProvider;
    }

    public EnumProvider getEnumProvider() {
        return enumProvider;
    }

    public EvaluationEnvironmentBuilder setEnumProvider(EnumProvider enumProvider) {
        this.enumProvider = enumProvider;
        return this;
    }

    public EvaluationStatusService getEvaluationStatusService() {
        return evaluationStatusService;
    }

    public EvaluationEnvironmentBuilder setEvaluationStatusService(EvaluationStatusService evaluationStatusService) {
        this.evaluationStatusService = evaluationStatusService;
        return this;
    }

    public EvolutionMetadataProviders getEvolutionMetadataProviders() {
        return evolutionMetadataProviders;
    }

    public EvaluationEnvironmentBuilder setEvolutionMetadataProviders(EvolutionMetadataProviders evolutionMetadataProviders) {
        this.evolutionMetadataProviders = evolutionMetadataProviders;
        return this;
    }

    /**
     * For this field and the stateful UI cache accessor below, the setter comes before the getter.
     * Both pairs still touch only their own field.
     */
    public EvaluationEnvironmentBuilder setPortableDateTimeFormatter(PortableDateTimeFormatter portableDateTimeFormatter) {
        this.portableDateTimeFormatter = portableDateTimeFormatter;
        return this;
    }

    public PortableDateTimeFormatter getPortableDateTimeFormatter() {
        return portableDateTimeFormatter;
    }

    public EvaluationEnvironmentBuilder setStatefulUiCacheAccessor(StatefulUiCacheAccessor statefulUiCacheAccessor) {
        this.statefulUiCacheAccessor = statefulUiCacheAccessor;
        return this;
    }

    public StatefulUiCacheAccessor getStatefulUiCacheAccessor() {
        return statefulUiCacheAccessor;
    }

    public EvaluationEnvironmentBuilder setEncryptionStringServiceProvider(EncryptionStringServiceProvider encryptionStringServiceProvider) {
        this.encryptionStringServiceProvider = encryptionStringServiceProvider;
        return this;
    }

    public EvaluatorFeatureTogglesProvider getEvaluatorFeatureTogglesProvider() {
        return evaluatorFeatureTogglesProvider;
    }

    public EvaluationEnvironmentBuilder setEvaluatorFeatureTogglesProvider(
            EvaluatorFeatureTogglesProvider evaluatorFeatureTogglesProvider) {
        this.evaluatorFeatureTogglesProvider = evaluatorFeatureTogglesProvider;
        return this;
    }

    public FunctionCallProductMetricService getFunctionCallProductMetricService() {
        return functionCallProductMetricService;
    }

    public EvaluationEnvironmentBuilder setFunctionCallProductMetricService(
            FunctionCallProductMetricService functionCallProductMetricService) {
        this.functionCallProductMetricService = functionCallProductMetricService;
        return this;
    }

    public FunctionRepository getFunctionRepository() {
        return functionRepository;
    }

    public EvaluationEnvironmentBuilder setFunctionRepository(final FunctionRepository functionRepository) {
        this.functionRepository = functionRepository;
        return this;
    }

    /**
     * A second FunctionRepository kept apart from functionRepository. The two setters write
     * different fields even though they take the same type. initFromExistingEvaluationEnvironment
     * copies each one from its own static getter, so the two are never merged here.
     */
    public FunctionRepository getPluginReplacementFunctionRepository() {
        return pluginReplacementFunctionRepository;
    }

    public EvaluationEnvironmentBuilder setPluginReplacementFunctionRepository(final FunctionRepository pluginReplacementFunctionRepository) {
        this.pluginReplacementFunctionRepository = pluginReplacementFunctionRepository;
        return this;
    }

    public GlobalEvaluationMetrics getGlobalEvaluationMetrics() {
        return globalEvaluationMetrics;
    }

    public EvaluationEnvironmentBuilder setGlobalEvaluationMetrics(final GlobalEvaluationMetrics globalEvaluationMetrics) {
        this.globalEvaluationMetrics = globalEvaluationMetrics;
        return this;
    }

    public EvaluationEnvironmentBuilder setLocalization(final Localization localization) {
        this.localization = localization;
        return this;
    }

    public Localization getLocalization() {
        return localization;
    }

    public LogRecorder getLogRecorder() {
        return logRecorder;
    }

    public EvaluationEnvironmentBuilder setLogRecorder(final LogRecorder logRecorder) {
        this.logRecorder = logRecorder;
        return this;
    }

    public PerformanceMonitors getPerformanceMonitors() {
        return performanceMonitors;
    }

    public EvaluationEnvironmentBuilder setPerformanceMonitors(final PerformanceMonitors performanceMonitors) {
        this.performanceMonitors = performanceMonitors;
        return this;
    }

    /**
     * Not copied by initFromExistingEvaluationEnvironment. A builder made that way returns null
     * here unless setPortableContentVersionService is called.
     */
    public PortableContentVersionService getPortableContentVersionService() {
        return portableContentVersionService;
    }

    public EvaluationEnvironmentBuilder setPortableContentVersionService(final PortableContentVersionService portableContentVersionService) {
        this.portableContentVersionService = portableContentVersionService;
        return this;
    }

    public PortableFunctionEvaluator getPortableFunctionEvaluator() {
        return portableFunctionEvaluator;
    }

    public EvaluationEnvironmentBuilder setPortableFunctionEvaluator(final PortableFunctionEvaluator portableFunctionEvaluator) {
        this.portableFunctionEvaluator = portableFunctionEvaluator;
        return this;
    }

    public PortableHrefSecurity getPortableHrefSecurity() {
        return portableHrefSecurity;
    }

    public EvaluationEnvironmentBuilder setPortableHrefSecurity(PortableHrefSecurity portableHrefSecurity) {
        this.portableHrefSecurity = portableHrefSecurity;
        return this;
    }

    public PortableOpaqueUrlBuilder getPortableOpaqueUrlBuilder() {
        return portableOpaqueUrlBuilder;
    }

    public EvaluationEnvironmentBuilder setPortableOpaqueUrlBuilder(final PortableOpaqueUrlBuilder portableOpaqueUrlBuilder) {
        this.portableOpaqueUrlBuilder = portableOpaqueUrlBuilder;
        return this;
    }

    public PreparedBundle getPreparedBundle() {
        return preparedBundle;
    }

    public EvaluationEnvironmentBuilder setPreparedBundle(final PreparedBundle preparedBundle) {
        this.preparedBundle = preparedBundle;
        return this;
    }

    public ReevaluationMetrics getReevaluationMetrics() {
        return reevaluationMetrics;
    }

    public EvaluationEnvironmentBuilder setReevaluationMetrics(ReevaluationMetrics reevaluationMetrics) {
        this.reevaluationMetrics = reevaluationMetrics;
        return this;
    }

    public RuleRepository getRuleRepository() {
        return ruleRepository;
    }

    public EvaluationEnvironmentBuilder setRuleRepository(final RuleRepository ruleRepository) {
        this.ruleRepository = ruleRepository;
        return this;
    }

    public ServiceMatchGenerator getServiceMatchGenerator() {
        return serviceMatchGenerator;
    }

    public EvaluationEnvironmentBuilder setServiceMatchGenerator(final ServiceMatchGenerator serviceMatchGenerator) {
        this.serviceMatchGenerator = serviceMatchGenerator;
        return this;
    }

    public SettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public EvaluationEnvironmentBuilder setSettingsProvider(SettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
        return this;
    }

    public ExecutorProvider getExecutorProvider() {
        return executorProvider;
    }

    public EvaluationEnvironmentBuilder setExecutorProvider(ExecutorProvider executorProvider) {
        this.executorProvider = executorProvider;
        return this;
    }

    public Thunk getThunk() {
        return thunk;
    }

    public EvaluationEnvironmentBuilder setThunk(Thunk thunk) {
        this.thunk = thunk;
        return this;
    }

    public TimeZoneIdProvider getTimeZoneIdProvider() {
        return timeZoneIdProvider;
    }

    public EvaluationEnvironmentBuilder setTimeZoneIdProvider(TimeZoneIdProvider timeZoneIdProvider) {
        this.timeZoneIdProvider = timeZoneIdProvider;
        return this;
    }

    public SafeTracer getTracer() {
        return tracer;
    }

    public EvaluationEnvironmentBuilder setTracer(SafeTracer tracer) {
        this.tracer = tracer;
        return this;
    }

    public ExpressionTransformer.StrictExpressionTransformer getStrictExpressionTransformer() {
        return strictExpressionTransformer;
    }

    /**
     * Always replaces the strict transformer. The safe one is created only when none has been set
     * yet. For example, with both null, setStrictExpressionTransformer(t) leaves strict = t and
     * safe = a new SafeExpressionTransformer wrapping t. If setSafeExpressionTransformer(s) ran
     * earlier, s is kept and t is stored without being linked to it.
     */
    public EvaluationEnvironmentBuilder setStrictExpressionTransformer(final ExpressionTransformer.StrictExpressionTransformer expressionTransformer) {
        this.strictExpressionTransformer = expressionTransformer;
        // The null check keeps a safe transformer that was set on purpose from being replaced by a
        // generated wrapper. Because of it, calling order decides which of the two transformers a
        // caller's own instance ends up in. Passing null here with safe still null builds a
        // wrapper around null.
        if (safeExpressionTransformer == null) {
            this.safeExpressionTransformer = new ExpressionTransformer.SafeExpressionTransformer(expressionTransformer);
        }
        return this;
    }

    public ExpressionTransformer.SafeExpressionTransformer getSafeExpressionTransformer() {
        return safeExpressionTransformer;
    }

    /**
     * This mirrors setStrictExpressionTransformer. It always stores the given safe transformer and
     * wraps it in a new StrictExpressionTransformer only when no strict one exists yet. Calling it
     * after setStrictExpressionTransformer(t) replaces only the safe field. The auto-made safe
     * wrapper of t is dropped, while strict stays t.
     */
    public EvaluationEnvironmentBuilder setSafeExpressionTransformer(final ExpressionTransformer.SafeExpressionTransformer safeExpressionTransformer) {
        this.safeExpressionTransformer = safeExpressionTransformer;
        // Once a strict transformer is set, whether supplied or made by the other setter, later
        // safe-setter calls never change it.
        if (strictExpressionTransformer == null) {
            this.strictExpressionTransformer = new ExpressionTransformer.StrictExpressionTransformer(safeExpressionTransformer);
        }
        return this;
    }

    public ValueObject getValueObject() {
        return valueObject;
    }

    public EvaluationEnvironmentBuilder setValueObject(ValueObject valueObject) {
        this.valueObject = valueObject;
        return this;
    }

    /**
     * Named an override, but initFromExistingEvaluationEnvironment fills it from
     * EvaluationEnvironment.getValidation. A copied builder therefore carries the current
     * Validation, not null.
     */
    public Validation getValidationOverride() {
        return validationOverride;
    }

    public EvaluationEnvironmentBuilder setValidationOverride(Validation validationOverride) {
        this.validationOverride = validationOverride;
        return this;
    }

    /**
     * Not copied by initFromExistingEvaluationEnvironment. Callers that start from an existing
     * environment must set it again if the new one needs it.
     */
    public EvaluationEnvironmentBuilder setSecurityConfiguration(PortableSecurityConfiguration securityConfiguration) {
        this.securityConfiguration = securityConfiguration;
        return this;
    }

    public PortableSecurityConfiguration getSecurityConfiguration() {
        return securityConfiguration;
    }

    public UserUuidProvider getUserUuidProvider() {
        return userUuidProvider;
    }

    public EvaluationEnvironmentBuilder setUserUuidProvider(UserUuidProvider userUuidProvider) {
        this.userUuidProvider = userUuidProvider;
        return this;
    }

    public PluginsRegister getPluginsRegister() {
        return pluginsRegister;
    }

    public EvaluationEnvironmentBuilder setPluginsRegister(PluginsRegister pluginsRegister) {
        this.pluginsRegister = pluginsRegister;
        return this;
    }

    public ProductMetricsRecorder getProductMetricsRecorder() {
        return productMetricsRecorder;
    }

    public EvaluationEnvironmentBuilder setProductMetricsRecorder(ProductMetricsRecorder productMetricsRecorder) {
        this.productMetricsRecorder = productMetricsRecorder;
        return this;
    }

    public PortableLiteralObjectReferenceFactory getLiteralObjectReferenceFactory() {
        return literalObjectReferenceFactory;
    }

    public EvaluationEnvironmentBuilder setLiteralObjectReferenceFactory(PortableLiteralObjectReferenceFactory literalObjectReferenceFactory) {
        this.literalObjectReferenceFactory = literalObjectReferenceFactory;
        return this;
    }

    public PortableLiteralStorageTypeFactory getLiteralStorageTypeFactory() {
        return literalStorageTypeFactory;
    }

    public EvaluationEnvironmentBuilder setLiteralStorageTypeFactory(PortableLiteralStorageTypeFactory literalStorageTypeFactory) {
        this.literalStorageTypeFactory = literalStorageTypeFactory;
        return this;
    }

    public PortableValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public EvaluationEnvironmentBuilder setValueFormatter(PortableValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
        return this;
    }

    public PortableRecordTypeFacade getRecordTypeFacade() {
        return recordTypeFacade;
    }

    public EvaluationEnvironmentBuilder setRecordTypeFacade(PortableRecordTypeFacade recordTypeFacade) {
        this.recordTypeFacade = recordTypeFacade;
        return this;
    }

    public SolutionMetricsRecorder getSolutionMetricsRecorder() {
        return solutionMetricsRecorder;
    }

    public EvaluationEnvironmentBuilder setSolutionMetricsRecorder(
            SolutionMetricsRecorder solutionMetricsRecorder) {
        this.solutionMetricsRecorder = solutionMetricsRecorder;
        return this;
    }

    public ClientContentEngine getClientContentEngine() {
        return clientContentEngine;
    }

    public EvaluationEnvironmentBuilder setClientContentEngine(ClientContentEngine clientContentEngine) {
        this.clientContentEngine = clientContentEngine;
        return this;
    }

    public FileUploadClientErrorsProvider getFileUploadClientErrorsProvider() {
        return fileUploadClientErrorsProvider;
    }

    public EvaluationEnvironmentBuilder setFileUploadClientErrorsProvider(final FileUploadClientErrorsProvider fileUploadClientErrorsProvider) {
        this.fileUploadClientErrorsProvider = fileUploadClientErrorsProvider;
        return this;
    }

    public EvaluationEnvironmentBuilder setDateTimeValidator(DateTimeValidator dateTimeValidator) {
        this.dateTimeValidator = dateTimeValidator;
        return this;
    }

    /**
     * Returns the validator stored by setDateTimeValidator. initFromExistingEvaluationEnvironment
     * fills it from EvaluationEnvironment.getDateTimeValidator.
     */
    public DateTimeValidator getDateTimeValidator() { return dateTimeValidator; }

    public ResourceBundle.Control getResourceBundleControl() {
        return resourceBundleControl;
    }

    /**
     * A java.util ResourceBundle.Control decides how ResourceBundle.getBundle looks up candidate
     * locales and loads bundle data. Storing one here lets the built environment change bundle
     * loading. It is copied from the existing environment by
     * initFromExistingEvaluationEnvironment.
     */
    public EvaluationEnvironmentBuilder setResourceBundleControl(ResourceBundle.Control control) {
        this.resourceBundleControl = control;
        return this;
    }

    public MemoryPressureComponentMonitor getHeapSpaceMonitor() {
        return heapSpaceMonitor;
    }

    /**
     * The field is named heapSpaceMonitor but holds any MemoryPressureComponentMonitor. It has no
     * counterpart in initFromExistingEvaluationEnvironment, so it has to be set explicitly on
     * every builder that needs it.
     */
    public EvaluationEnvironmentBuilder setHeapSpaceMonitor(MemoryPressureComponentMonitor heapSpaceMonitor) {
        this.heapSpaceMonitor = heapSpaceMonitor;
        return this;
    }

    /**
     * The wildcard type lets one field hold a factory of any parse model type. Callers reading it
     * back get PortableParseModelFactory<?> and must work with its type argument unknown.
     */
    public PortableParseModelFactory<?> getPortableParseModelFactory() {
        return portableParseModelFactory;
    }

    public EvaluationEnvironmentBuilder setPortableParseModelFactory(
            PortableParseModelFactory<?> portableParseModelFactory) {
        this.portableParseModelFactory = portableParseModelFactory;
        return this;
    }

    public PortableParseModelExpressionBuilder getPortableParseModelExpressionBuilder() {
        return portableParseModelExpressionBuilder;
    }


    /**
     * The last collaborator copied by initFromExistingEvaluationEnvironment, which ends its chain
     * with this setter. Like the others, it returns this and takes null to clear the value.
     */
    public EvaluationEnvironmentBuilder setPortableParseModelExpressionBuilder(
            PortableParseModelExpressionBuilder portableParseModelExpressionBuilder) {
        this.portableParseModelExpressionBuilder = portableParseModelExpressionBuilder;
        return this;
    }
}
