/*
 * Holds one set of expression-evaluation components copied out of an ExpressionEnvironmentBuilder
 * and hands each back through the ExpressionEnvironment getters. The constructor is the only place
 * state is written: every field is final and is read from the builder exactly once, so the builder
 * must be fully configured before it is passed in. Each getter checks its own field and, when that
 * field is null, calls the matching static getter on EvaluationEnvironment at call time rather
 * than at construction, so the default it returns follows whatever that shared global state holds
 * at that moment. Two members break this pattern: the feature-toggle map is returned with no
 * fallback, and the stack-enrichment flag falls back through a provider's isEnabled() instead of a
 * same-named getter.
 */
package com.torneno.environments.core;

import com.torneno.common.monitoring.MemoryPressureComponentMonitor;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.common.monitoring.SolutionMetricsRecorder;
import com.torneno.core.Localization;
import com.torneno.core.crypto.CryptographerSupplier;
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
import com.torneno.core.expr.portable.UserUuidProvider;
import com.torneno.core.expr.portable.content.ClientContentEngine;
import com.torneno.core.expr.portable.content.FileUploadClientErrorsProvider;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.environment.DateTimeValidator;
import com.torneno.core.expr.portable.environment.EnumProvider;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.EvaluatorFeatureTogglesProvider;
import com.torneno.core.expr.portable.environment.EvolutionMetadataProviders;
import com.torneno.core.expr.portable.environment.ExecutorProvider;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ServiceMatchGenerator;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.expr.portable.performance.PerformanceMonitors;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.portable.validation.Validation;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.coverage.controllers.CodeCoverageController;
import com.torneno.debugger.DebuggerService;
import com.torneno.tracing.SafeTracer;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * A concrete {@link ExpressionEnvironment} implementation that allows individual components to be configured directly.
 * Components left unset fall back to those of {@link EvaluationEnvironment}.
 */
public final class ConfigurableExpressionEnvironment implements ExpressionEnvironment {
    /**
     * Each component field holds the builder's value exactly as given; null is a valid state that
     * sends the matching getter to the global EvaluationEnvironment default, so nothing is
     * null-checked during construction.
     */
    private final WorkingCalendarProvider workingCalendarProvider;
    private final ClientContentEngine clientContentEngine;
    private final FileUploadClientErrorsProvider fileUploadClientErrorsProvider;
    private final CodeCoverageController codeCoverageController;
    private final CryptographerSupplier cryptographerSupplier;
    private final DateTimeValidator dateTimeValidator;
    private final DebuggerService debuggerService;
    private final EnumProvider enumProvider;
    private final EvaluationStatusService evaluationStatusService;
    private final EvaluatorFeatureTogglesProvider evaluatorFeatureTogglesProvider;
    private final EvolutionMetadataProviders evolutionMetadataProviders;
    private final ExecutorProvider executorProvider;
    private final ExpressionsMonitor expressionsMonitor;
    /**
     * The safe and strict transformers are stored and resolved independently, so configuring one
     * never supplies or replaces the other.
     */
    private final ExpressionTransformer.SafeExpressionTransformer safeExpressionTransformer;
    private final ExpressionTransformer.StrictExpressionTransformer strictExpressionTransformer;
    private final FunctionCallProductMetricService functionCallProductMetricService;
    private final FunctionRepository functionRepository;
    /**
     * Kept separate from functionRepository even though both have the same type: each has its own
     * builder getter and its own global fallback, so setting one never fills in the other.
     */
    private final FunctionRepository pluginReplacementFunctionRepository;
    private final GlobalEvaluationMetrics globalEvaluationMetrics;
    private final PortableLiteralObjectReferenceFactory literalObjectReferenceFactory;
    private final PortableLiteralStorageTypeFactory literalStorageTypeFactory;
    private final Localization localization;
    private final LogRecorder logRecorder;
    /**
     * Unlike the other components, this map is not paired with any global default; whatever
     * reference the builder returned, null included, is what its getter returns.
     */
    private final Map<String, Boolean> launchDarklyFeatureToggles;
    private final PerformanceMonitors performanceMonitors;
    private final PluginsRegister pluginsRegister;
    private final PortableContentVersionService portableContentVersionService;
    private final PortableDateTimeFormatter portableDateTimeFormatter;
    private final PortableFunctionEvaluator portableFunctionEvaluator;
    private final PortableOpaqueUrlBuilder portableOpaqueUrlBuilder;
    private final PreparedBundle preparedBundle;
    private final ProductMetricsRecorder productMetricsRecorder;
    private final PortableRecordTypeFacade recordTypeFacade;
    private final ReevaluationMetrics reevaluationMetrics;
    private final ResourceBundle.Control resourceBundleControl;
    private final RuleRepository ruleRepository;
    private final ServiceMatchGenerator serviceMatchGenerator;
    private final SettingsProvider settingsProvider;
    private final SolutionMetricsRecorder solutionMetricsRecorder;
    private final Thunk thunk;
    private final SafeTracer tracer;
    private final UserUuidProvider userUuidProvider;
    /**
     * Filled from the builder's override accessor, so it holds only an explicitly supplied
     * Validation; null routes getValidation to the global one.
     */
    private final Validation validation;
    private final MemoryPressureComponentMonitor heapSpaceMonitor;
    /**
     * Boxed rather than primitive so it can hold three states: TRUE and FALSE are explicit
     * settings, and null means no setting, which makes allowsNullEsIdsInStackEnrichment consult
     * the global provider.
     */
    private final Boolean isSailStackEnrichmentEnabled;

    /**
     * Copies each builder getter into its field in one pass, with no validation or defaulting;
     * defaults are resolved lazily by the getters instead. Because the fields are final, replacing
     * a component on the builder after this constructor returns has no effect on this instance,
     * and a null builder fails with a NullPointerException at the first getter call.
     */
    public ConfigurableExpressionEnvironment(ExpressionEnvironmentBuilder expressionEnvironmentBuilder) {
        workingCalendarProvider = expressionEnvironmentBuilder.getCalendarProvider();
        clientContentEngine = expressionEnvironmentBuilder.getClientContentEngine();
        fileUploadClientErrorsProvider = expressionEnvironmentBuilder.getFileUploadClientErrorsProvider();
        codeCoverageController = expressionEnvironmentBuilder.getCodeCoverageController();
        cryptographerSupplier = expressionEnvironmentBuilder.getCryptographerSupplier();
        dateTimeValidator = expressionEnvironmentBuilder.getDateTimeValidator();
        debuggerService = expressionEnvironmentBuilder.getDebuggerService();
        enumProvider = expressionEnvironmentBuilder.getEnumProvider();
        evaluationStatusService = expressionEnvironmentBuilder.getEvaluationStatusService();
        evaluatorFeatureTogglesProvider = expressionEnvironmentBuilder.getEvaluatorFeatureTogglesProvider();
        // Stored as the bare reference the builder returned; the toggle-map getter neither copies
        // it nor checks it for null.
        launchDarklyFeatureToggles = expressionEnvironmentBuilder.getLaunchDarklyFeatureToggles();
        evolutionMetadataProviders = expressionEnvironmentBuilder.getEvolutionMetadataProviders();
        executorProvider = expressionEnvironmentBuilder.getExecutorProvider();
        expressionsMonitor = expressionEnvironmentBuilder.getExpressionsMonitor();
        safeExpressionTransformer = expressionEnvironmentBuilder.getSafeExpressionTransformer();
        strictExpressionTransformer = expressionEnvironmentBuilder.getStrictExpressionTransformer();
        functionCallProductMetricService = expressionEnvironmentBuilder.getFunctionCallProductMetricService();
        functionRepository = expressionEnvironmentBuilder.getFunctionRepository();
        pluginReplacementFunctionRepository = expressionEnvironmentBuilder.getPluginReplacementFunctionRepository();
        globalEvaluationMetrics = expressionEnvironmentBuilder.getGlobalEvaluationMetrics();
        literalObjectReferenceFactory = expressionEnvironmentBuilder.getLiteralObjectReferenceFactory();
        literalStorageTypeFactory = expressionEnvironmentBuilder.getLiteralStorageTypeFactory();
        localization = expressionEnvironmentBuilder.getLocalization();
        logRecorder = expressionEnvironmentBuilder.getLogRecorder();
        performanceMonitors = expressionEnvironmentBuilder.getPerformanceMonitors();
        pluginsRegister = expressionEnvironmentBuilder.getPluginsRegister();
        portableContentVersionService = expressionEnvironmentBuilder.getPortableContentVersionService();
        portableDateTimeFormatter = expressionEnvironmentBuilder.getPortableDateTimeFormatter();
        portableFunctionEvaluator = expressionEnvironmentBuilder.getPortableFunctionEvaluator();
        portableOpaqueUrlBuilder = expressionEnvironmentBuilder.getPortableOpaqueUrlBuilder();
        preparedBundle = expressionEnvironmentBuilder.getPreparedBundle();
        productMetricsRecorder = expressionEnvironmentBuilder.getProductMetricsRecorder();
        recordTypeFacade = expressionEnvironmentBuilder.getRecordTypeFacade();
        reevaluationMetrics = expressionEnvironmentBuilder.getReevaluationMetrics();
        resourceBundleControl = expressionEnvironmentBuilder.getResourceBundleControl();
        ruleRepository = expressionEnvironmentBuilder.getRuleRepository();
        serviceMatchGenerator = expressionEnvironmentBuilder.getServiceMatchGenerator();
        settingsProvider = expressionEnvironmentBuilder.getSettingsProvider();
        solutionMetricsRecorder = expressionEnvironmentBuilder.getSolutionMetricsRecorder();
        thunk = expressionEnvironmentBuilder.getThunk();
        tracer = expressionEnvironmentBuilder.getTracer();
        userUuidProvider = expressionEnvironmentBuilder.getUserUuidProvider();
        // Reads the builder's override accessor, not a plain validation getter, so only an
        // explicitly set Validation lands here.
        validation = expressionEnvironmentBuilder.getValidationOverride();
        heapSpaceMonitor = expressionEnvironmentBuilder.getHeapSpaceMonitor();
        // Kept in a boxed field, so a null from the builder survives as null instead of being
        // forced into a true/false choice at construction.
        isSailStackEnrichmentEnabled = expressionEnvironmentBuilder.isSailStackEnrichmentEnabled();
    }

    /**
     * Worked case: a builder with no calendar provider set leaves the field null, so every call
     * goes to EvaluationEnvironment.getCalendarProvider(); a builder given provider P returns P on
     * every call and never touches the global one.
     */
    @Override
    public WorkingCalendarProvider getCalendarProvider() {
        // The null test runs on every call and its outcome is never cached, so an unset field
        // keeps following whatever the global environment returns at that moment.
        if (workingCalendarProvider == null) {
            return EvaluationEnvironment.getCalendarProvider();
        }
        return workingCalendarProvider;
    }

    @Override
    public ClientContentEngine getClientContentEngine() {
        if (clientContentEngine == null) {
            return EvaluationEnvironment.getClientContentEngine();
        }
        return clientContentEngine;
    }

    /**
     * Same shape as the calendar getter: a configured provider wins, otherwise the global one is
     * fetched afresh.
     */
    @Override
    public FileUploadClientErrorsProvider getFileUploadClientErrorsProvider() {
        if (fileUploadClientErrorsProvider == null) {
            return EvaluationEnvironment.getFileUploadClientErrorsProvider();
        }
        return fileUploadClientErrorsProvider;
    }

    /**
     * A configured controller is returned for the lifetime of this environment; with none set,
     * each call reflects the current global controller.
     */
    @Override
    public CodeCoverageController getCodeCoverageController() {
        if (codeCoverageController == null) {
            return EvaluationEnvironment.getCodeCoverageController();
        }
        return codeCoverageController;
    }

    /**
     * Returns the configured supplier itself, not anything obtained from it, so any creation work
     * happens in the caller.
     */
    @Override
    public CryptographerSupplier getCryptographerSupplier() {
        if (cryptographerSupplier == null) {
            return EvaluationEnvironment.getCryptographerSupplier();
        }
        return cryptographerSupplier;
    }

    @Override
    public DateTimeValidator getDateTimeValidator() {
        if (dateTimeValidator == null) {
            return EvaluationEnvironment.getDateTimeValidator();
        }
        return dateTimeValidator;
    }

    /**
     * Once a debugger service is configured, it takes precedence on every call; because the field
     * is final, going back to the global one requires building a new environment.
     */
    @Override
    public DebuggerService getDebuggerService() {
        if (debuggerService == null) {
            return EvaluationEnvironment.getDebuggerService();
        }
        return debuggerService;
    }

    @Override
    public EnumProvider getEnumProvider() {
        if (enumProvider == null) {
            return EvaluationEnvironment.getEnumProvider();
        }
        return enumProvider;
    }

    /**
     * The fallback is fetched per call, so two calls on an unconfigured instance can return
     * different objects if the global status service changes in between.
     */
    @Override
    public EvaluationStatusService getEvaluationStatusService() {
        if (evaluationStatusService == null) {
            return EvaluationEnvironment.getEvaluationStatusService();
        }
        return evaluationStatusService;
    }

    @Override
    public EvaluatorFeatureTogglesProvider getEvaluatorFeatureTogglesProvider() {
        if (evaluatorFeatureTogglesProvider == null) {
            return EvaluationEnvironment.getEvaluatorFeatureTogglesProvider();
        }
        return evaluatorFeatureTogglesProvider;
    }

    /**
     * Unlike its neighbours, there is no null check and no EvaluationEnvironment call, so an unset
     * map reaches callers as null, and the reference returned is the same one the builder handed
     * over.
     */
    @Override
    public Map<String, Boolean> getLaunchDarklyFeatureToggles() {
        return launchDarklyFeatureToggles;
    }

    @Override
    public EvolutionMetadataProviders getEvolutionMetadataProviders() {
        if (evolutionMetadataProviders == null) {
            return EvaluationEnvironment.getEvolutionMetadataProviders();
        }
        return evolutionMetadataProviders;
    }

    @Override
    public ExecutorProvider getExecutorProvider() {
        if (executorProvider == null) {
            return EvaluationEnvironment.getExecutorProvider();
        }
        return executorProvider;
    }

    @Override
    public ExpressionsMonitor getExpressionsMonitor() {
        if (expressionsMonitor == null) {
            return EvaluationEnvironment.getExpressionsMonitor();
        }
        return expressionsMonitor;
    }

    /**
     * With only the strict transformer set on the builder, this still returns the global safe
     * transformer, because each transformer has its own fallback.
     */
    @Override
    public ExpressionTransformer.SafeExpressionTransformer getSafeExpressionTransformer() {
        if (safeExpressionTransformer == null) {
            return EvaluationEnvironment.getSafeExpressionTransformer();
        }
        return safeExpressionTransformer;
    }

    @Override
    public ExpressionTransformer.StrictExpressionTransformer getStrictExpressionTransformer() {
        if (strictExpressionTransformer == null) {
            return EvaluationEnvironment.getStrictExpressionTransformer();
        }
        return strictExpressionTransformer;
    }

    @Override
    public FunctionCallProductMetricService getFunctionCallProductMetricService() {
        if (functionCallProductMetricService == null) {
            return EvaluationEnvironment.getFunctionCallProductMetricService();
        }
        return functionCallProductMetricService;
    }

    /**
     * Falls back only to the global function repository and never consults
     * pluginReplacementFunctionRepository, even when that one is configured.
     */
    @Override
    public FunctionRepository getFunctionRepository() {
        if (functionRepository == null) {
            return EvaluationEnvironment.getFunctionRepository();
        }
        return functionRepository;
    }

    /**
     * Has its own global fallback: leaving this unset while setting functionRepository still
     * yields the global plugin replacement repository, not the configured function repository.
     */
    @Override
    public FunctionRepository getPluginReplacementFunctionRepository() {
        if (pluginReplacementFunctionRepository == null) {
            return EvaluationEnvironment.getPluginReplacementFunctionRepository();
        }
        return pluginReplacementFunctionRepository;
    }

    @Override
    public GlobalEvaluationMetrics getGlobalEvaluationMetrics() {
        if (globalEvaluationMetrics == null) {
            return EvaluationEnvironment.getGlobalEvaluationMetrics();
        }
        return globalEvaluationMetrics;
    }

    /**
     * The object-reference factory and the storage-type factory below resolve independently, so a
     * custom pair needs both set on the builder.
     */
    @Override
    public PortableLiteralObjectReferenceFactory getLiteralObjectReferenceFactory() {
        if (literalObjectReferenceFactory == null) {
            return EvaluationEnvironment.getLiteralObjectReferenceFactory();
        }
        return literalObjectReferenceFactory;
    }

    @Override
    public PortableLiteralStorageTypeFactory getLiteralStorageTypeFactory() {
        if (literalStorageTypeFactory == null) {
            return EvaluationEnvironment.getLiteralStorageTypeFactory();
        }
        return literalStorageTypeFactory;
    }

    /**
     * A configured Localization is returned as is; with none set, each call asks the global
     * environment.
     */
    @Override
    public Localization getLocalization() {
        if (localization == null) {
            return EvaluationEnvironment.getLocalization();
        }
        return localization;
    }

    @Override
    public LogRecorder getLogRecorder() {
        if (logRecorder == null) {
            return EvaluationEnvironment.getLogRecorder();
        }
        return logRecorder;
    }

    @Override
    public PerformanceMonitors getPerformanceMonitors() {
        if (performanceMonitors == null) {
            return EvaluationEnvironment.getPerformanceMonitors();
        }
        return performanceMonitors;
    }

    /**
     * The plugin register follows the same per-call fallback; a register installed globally after
     * construction is seen only when none was configured here.
     */
    @Override
    public PluginsRegister getPluginsRegister() {
        if (pluginsRegister == null) {
            return EvaluationEnvironment.getPluginsRegister();
        }
        return pluginsRegister;
    }

    @Override
    public PortableContentVersionService getPortableContentVersionService() {
        if (portableContentVersionService == null) {
            return EvaluationEnvironment.getPortableContentVersionService();
        }
        return portableContentVersionService;
    }

    @Override
    public PortableDateTimeFormatter getPortableDateTimeFormatter() {
        if (portableDateTimeFormatter == null) {
            return EvaluationEnvironment.getPortableDateTimeFormatter();
        }
        return portableDateTimeFormatter;
    }

    @Override
    public PortableFunctionEvaluator getPortableFunctionEvaluator() {
        if (portableFunctionEvaluator == null) {
            return EvaluationEnvironment.getPortableFunctionEvaluator();
        }
        return portableFunctionEvaluator;
    }

    @Override
    public PortableOpaqueUrlBuilder getPortableOpaqueUrlBuilder() {
        if (portableOpaqueUrlBuilder == null) {
            return EvaluationEnvironment.getPortableOpaqueUrlBuilder();
        }
        return portableOpaqueUrlBuilder;
    }

    /**
     * Returns the configured prepared bundle, or on each call the global one when the field is
     * null.
     */
    @Override
    public PreparedBundle getPreparedBundle() {
        if (preparedBundle == null) {
            return EvaluationEnvironment.getPreparedBundle();
        }
        return preparedBundle;
    }

    /**
     * Three-way choice: a stored TRUE returns true and a stored FALSE returns false, neither
     * consulting global state; only null asks
     * EvaluationEnvironment.getDoAddSailStackTraceWhenNoEsIdProvider() and returns its isEnabled()
     * result. An explicit FALSE therefore turns the behaviour off even when the global provider
     * reports it enabled.
     */
    @Override
    public boolean allowsNullEsIdsInStackEnrichment() {
        if (isSailStackEnrichmentEnabled == null) {
            return EvaluationEnvironment.getDoAddSailStackTraceWhenNoEsIdProvider().isEnabled();
        }
        // Unboxing happens only after the null branch has returned, so it cannot throw here.
        return isSailStackEnrichmentEnabled;
    }

    @Override
    public ProductMetricsRecorder getProductMetricsRecorder() {
        if (productMetricsRecorder == null) {
            return EvaluationEnvironment.getProductMetricsRecorder();
        }
        return productMetricsRecorder;
    }

    @Override
    public PortableRecordTypeFacade getRecordTypeFacade() {
        if (recordTypeFacade == null) {
            return EvaluationEnvironment.getRecordTypeFacade();
        }
        return recordTypeFacade;
    }

    @Override
    public ReevaluationMetrics getReevaluationMetrics() {
        if (reevaluationMetrics == null) {
            return EvaluationEnvironment.getReevaluationMetrics();
        }
        return reevaluationMetrics;
    }

    /**
     * Returns the configured ResourceBundle.Control, or the global one when none was set, for
     * callers that load resource bundles through it.
     */
    @Override
    public ResourceBundle.Control getResourceBundleControl() {
        if (resourceBundleControl == null) {
            return EvaluationEnvironment.getResourceBundleControl();
        }
        return resourceBundleControl;
    }

    /**
     * A configured rule repository replaces the global one entirely for this environment; there is
     * no merging of the two.
     */
    @Override
    public RuleRepository getRuleRepository() {
        if (ruleRepository == null) {
            return EvaluationEnvironment.getRuleRepository();
        }
        return ruleRepository;
    }

    @Override
    public ServiceMatchGenerator getServiceMatchGenerator() {
        if (serviceMatchGenerator == null) {
            return EvaluationEnvironment.getServiceMatchGenerator();
        }
        return serviceMatchGenerator;
    }

    @Override
    public SettingsProvider getSettingsProvider() {
        if (settingsProvider == null) {
            return EvaluationEnvironment.getSettingsProvider();
        }
        return settingsProvider;
    }

    @Override
    public SolutionMetricsRecorder getSolutionMetricsRecorder() {
        if (solutionMetricsRecorder == null) {
            return EvaluationEnvironment.getSolutionMetricsRecorder();
        }
        return solutionMetricsRecorder;
    }

    /**
     * Returns the configured Thunk, or the global one when none was set, looked up again on each
     * call.
     */
    @Override
    public Thunk getThunk() {
        if (thunk == null) {
            return EvaluationEnvironment.getThunk();
        }
        return thunk;
    }

    /**
     * The tracer follows the same rule: the configured instance if present, otherwise the global
     * tracer at call time.
     */
    @Override
    public SafeTracer getTracer() {
        if (tracer == null) {
            return EvaluationEnvironment.getTracer();
        }
        return tracer;
    }

    @Override
    public UserUuidProvider getUserUuidProvider() {
        if (userUuidProvider == null) {
            return EvaluationEnvironment.getUserUuidProvider();
        }
        return userUuidProvider;
    }

    /**
     * Returns the builder's override when one was supplied; otherwise it returns whatever the
     * global environment currently exposes as its Validation.
     */
    @Override
    public Validation getValidation() {
        if (validation == null) {
            return EvaluationEnvironment.getValidation();
        }
        return validation;
    }

    /**
     * Resolved per call like the others, so a monitor installed globally after this environment
     * was built is picked up whenever none was configured here.
     */
    @Override
    public MemoryPressureComponentMonitor getHeapSpaceMonitor() {
        if (heapSpaceMonitor == null) {
            return EvaluationEnvironment.getHeapSpaceMonitor();
        }
        return heapSpaceMonitor;
    }
}
