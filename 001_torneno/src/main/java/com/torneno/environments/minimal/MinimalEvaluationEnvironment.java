/*
 * Installs the process-wide evaluation environment for code that runs without a full server,
 * filling every slot with a lightweight default unless the caller passes a replacement. The thunk
 * is resolved first and published in a bootstrap environment. Then the calendar, evaluator,
 * feature toggles, status service, function repository, rule repository and evolution providers
 * are built in dependency order, each resolved through the same lookup, and wired into one final
 * environment that replaces the bootstrap one. The no-argument entry point simply runs the
 * override path with nothing to override, and a repeated call replaces the environment again.
 */
package com.torneno.environments.minimal;

import com.torneno.cache.CacheFactory;
import com.torneno.common.monitoring.HeapSpaceMonitor;
import com.torneno.common.monitoring.MemoryPressureComponentMonitor;
import com.torneno.common.monitoring.NoopProductMetricsRecorder;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.core.Localization;
import com.torneno.core.crypto.CryptographerSupplier;
import com.torneno.core.crypto.EncryptionStringServiceProvider;
import com.torneno.core.evaluationstatus.DefaultEvaluationStatusService;
import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.ExpressionTransformer;
import com.torneno.core.expr.FunctionCallProductMetricService;
import com.torneno.core.expr.FunctionCallProductMetricServiceImpl;
import com.torneno.core.expr.GlobalEvaluationMetrics;
import com.torneno.core.expr.PortableFunctionEvaluator;
import com.torneno.core.expr.evolution.BuiltInFunctionEvolutionMetadataProvider;
import com.torneno.core.expr.evolution.ExtensionEvolutionMetadataProvider;
import com.torneno.core.expr.evolution.ExtensionEvolutionMetadataProviderBuilder;
import com.torneno.core.expr.evolution.FunctionEvolutionMetadataProvider;
import com.torneno.core.expr.evolution.RuleEvolutionMetadataProvider;
import com.torneno.core.expr.evolution.VersionChainsProvider;
import com.torneno.core.expr.monitoring.BindingsSerializationMetricsObserver;
import com.torneno.core.expr.monitoring.DiscoveryMetricsObserver;
import com.torneno.core.expr.monitoring.EvaluationMetricsObserver;
import com.torneno.core.expr.monitoring.EvaluationTimeoutMonitor;
import com.torneno.core.expr.monitoring.ExpressionTransformationMetricsObserver;
import com.torneno.core.expr.monitoring.ExpressionsMonitor;
import com.torneno.core.expr.monitoring.IllegalStatesMetricsObserver;
import com.torneno.core.expr.monitoring.KeyInternMetricsObserver;
import com.torneno.core.expr.monitoring.LiteralObjectReferenceMetricsObserver;
import com.torneno.core.expr.portable.LogRecorder;
import com.torneno.core.expr.portable.MinimalLiteralObjectReferenceFactory;
import com.torneno.core.expr.portable.PortableDateTimeFormatter;
import com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory;
import com.torneno.core.expr.portable.PortableValueObject;
import com.torneno.core.expr.portable.PreparedBundle;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.TimeZoneIdProvider;
import com.torneno.core.expr.portable.UserUuidProvider;
import com.torneno.core.expr.portable.ValueObject;
import com.torneno.core.expr.portable.environment.CacheRuleProvider;
import com.torneno.core.expr.portable.environment.CalendarProvider;
import com.torneno.core.expr.portable.environment.DateTimeValidator;
import com.torneno.core.expr.portable.environment.DefaultRuleRepository;
import com.torneno.core.expr.portable.environment.EnumProvider;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.EvaluationEnvironmentBuilder;
import com.torneno.core.expr.portable.environment.EvolutionMetadataProviders;
import com.torneno.core.expr.portable.environment.ExecutorProvider;
import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.expr.portable.performance.PerformanceMonitors;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.portable.validation.MinimalValidation;
import com.torneno.core.expr.portable.validation.Validation;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.PortableFunctionRepository;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.TemporalWrapper;
import com.torneno.coverage.controllers.CodeCoverageController;
import com.torneno.coverage.controllers.CodeCoverageNoOpController;
import com.torneno.debugger.DebuggerService;
import com.torneno.debugger.minimal.NoOpDebuggerService;
import com.torneno.environments.core.BaseWorkingCalendarProvider;
import com.torneno.environments.core.FileSystemRuleProvider;
import com.torneno.environments.core.NoOpKeyCountAggregator;
import com.torneno.expr.server.environment.StatefulUiCacheAccessor;
import com.torneno.tracing.NoOpSafeTracer;
import com.torneno.tracing.SafeTracer;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.ResourceBundle;

public final class MinimalEvaluationEnvironment {
  private MinimalEvaluationEnvironment() {}

  /**
   * Same as calling the override variant with no arguments, so every lookup falls back to its
   * default.
   */
  public static void configure() {
    configureWithOverrides();
  }

  /**
   * Every default below is constructed even when an override replaces it, because the argument is
   * built before get runs. Derived components such as the function repository and the evolution
   * providers receive whichever instance get returned, so one override reaches everything built
   * from it. The date and time validator, the prepared bundle and the resource bundle control have
   * no minimal form: they are set only when given.
   */
  public static void configureWithOverrides(Object... overrides) {
    // The thunk is resolved once and goes into both the bootstrap and the final environment, so
    // the two share the same instance.
    Thunk thunk = get(Thunk.class, overrides, new MinimalThunk());

    // Every component constructed below is created after this bootstrap environment, which holds
    // only the thunk, has been installed.
    EvaluationEnvironment.setBootstrapEvaluationEnvironment(
        EvaluationEnvironmentBuilder.init().setThunk(thunk).build());

    WorkingCalendarProvider calendarProvider = get(WorkingCalendarProvider.class, overrides, new BaseWorkingCalendarProvider());
    PortableFunctionEvaluator portableFunctionEvaluator = get(PortableFunctionEvaluator.class, overrides, new MinimalFunctionEvaluator());
    // The default is a lambda that builds a fresh minimal configuration on each call. The status
    // service, the rule repository and the final environment all receive this same provider
    // object.
    FeatureTogglesProvider featureTogglesProvider = get(FeatureTogglesProvider.class, overrides, () -> new MinimalFeatureToggleConfiguration());
    GlobalEvaluationMetrics globalEvaluationMetrics = get(GlobalEvaluationMetrics.class, overrides, new GlobalEvaluationMetrics());
    // Built from the resolved toggles and metrics, so overriding either one also changes what this
    // default status service uses.
    EvaluationStatusService evaluationStatusService = get(EvaluationStatusService.class, overrides, new DefaultEvaluationStatusService(featureTogglesProvider, globalEvaluationMetrics));
    // The function repository takes the resolved calendar, evaluator and status service. It feeds
    // the built-in evolution provider and the strict transformer below, so an override here
    // reaches both.
    FunctionRepository functionRepository = get(FunctionRepository.class, overrides, new PortableFunctionRepository(calendarProvider, portableFunctionEvaluator, evaluationStatusService));

    // The default searches one root for files matching "**.xml". The root is the working directory
    // cut by the regex: it splits on a slash only when the lookbehind sees the named directory
    // segment just before it, and index 0 keeps the text before that slash. If the segment is
    // absent, the whole directory is kept.
    CacheRuleProvider systemRuleProvider = get(CacheRuleProvider.class, overrides, FileSystemRuleProvider.from(Collections.singletonList(Paths.get(System.getProperty("user.dir").split("/(?<=appian-libraries/)")[0])), "**.xml"));
    // The default repository gets the in-memory map provider first and the file-system provider
    // second, an empty second list, and the minimal unwrapper, detector and resolved toggles.
    RuleRepository ruleRepository = get(RuleRepository.class, overrides, new DefaultRuleRepository(Arrays.asList(new MapCacheRuleProvider(), systemRuleProvider),
        Collections.emptyList(),
        new MinimalRecordTypeUnwrapper(),
        new MinimalInsideWebAppDetector(),
        featureTogglesProvider));

    // Each evolution provider below is built from the already resolved repositories and earlier
    // providers, so the order of these lines follows their constructor dependencies.
    ExtensionEvolutionMetadataProviderBuilder extensionEvolutionMetadataProviderBuilder = get(ExtensionEvolutionMetadataProviderBuilder.class, overrides, new ExtensionEvolutionMetadataProviderBuilder(ruleRepository));
    ExtensionEvolutionMetadataProvider extensionEvolutionMetadataProvider = get(ExtensionEvolutionMetadataProvider.class, overrides, new ExtensionEvolutionMetadataProvider(extensionEvolutionMetadataProviderBuilder));
    BuiltInFunctionEvolutionMetadataProvider builtInFunctionEvolutionMetadataProvider = get(BuiltInFunctionEvolutionMetadataProvider.class, overrides, new BuiltInFunctionEvolutionMetadataProvider(functionRepository, VersionChainsProvider.DEFAULT_FUNCTIONS_VERSION_CHAINS));
    FunctionEvolutionMetadataProvider functionEvolutionMetadataProvider = get(FunctionEvolutionMetadataProvider.class, overrides, new FunctionEvolutionMetadataProvider(builtInFunctionEvolutionMetadataProvider, extensionEvolutionMetadataProvider));
    RuleEvolutionMetadataProvider ruleEvolutionMetadataProvider = get(RuleEvolutionMetadataProvider.class, overrides, new RuleEvolutionMetadataProvider(ruleRepository, VersionChainsProvider.DEFAULT_RULES_VERSION_CHAINS));

    // Resolved into a local because the same factory goes both to the environment and to the
    // strict transformer.
    PortableLiteralObjectReferenceFactory literalObjectReferenceFactory = get(PortableLiteralObjectReferenceFactory.class, overrides, new MinimalLiteralObjectReferenceFactory());

    // The cache factory is resolved once, and its createCache method reference is bound to that
    // one instance.
    EvaluationEnvironment mockEvaluationEnvironment = EvaluationEnvironmentBuilder.init()
        .setAppianCacheFactory(get(CacheFactory.class, overrides, new MinimalCacheFactory())::createCache)
        .setCalendarProvider(calendarProvider)
        .setCodeCoverageController(get(CodeCoverageController.class, overrides, new CodeCoverageNoOpController()))
        .setCryptographerSupplier(get(CryptographerSupplier.class, overrides, new NonEncryptingCryptographerSupplier()))
        .setDateTimeValidator(get(DateTimeValidator.class, overrides, null))
        .setDebuggerService(get(DebuggerService.class, overrides, new NoOpDebuggerService()))
        .setEncryptionStringServiceProvider(get(EncryptionStringServiceProvider.class, overrides, new MinimalEncryptionServiceProvider()))
        .setEnumProvider(get(EnumProvider.class, overrides, new MinimalEnumProvider()))
        .setEvaluationStatusService(evaluationStatusService)
        .setEvolutionMetadataProviders(get(EvolutionMetadataProviders.class, overrides, new EvolutionMetadataProviders(functionEvolutionMetadataProvider, ruleEvolutionMetadataProvider)))
        .setExecutorProvider(get(ExecutorProvider.class, overrides, new MinimalExecutorProvider()))
        .setExpressionsMonitor(get(ExpressionsMonitor.class, overrides, newNoOpExpressionsMonitor()))
        .setEvaluatorFeatureTogglesProvider(featureTogglesProvider)
        .setFunctionCallProductMetricService(get(FunctionCallProductMetricService.class, overrides, new FunctionCallProductMetricServiceImpl(new NoOpKeyCountAggregator())))
        .setFunctionRepository(functionRepository)
        .setGlobalEvaluationMetrics(globalEvaluationMetrics)
        .setLiteralObjectReferenceFactory(literalObjectReferenceFactory)
        .setLocalization(get(Localization.class, overrides, new MinimalLocalization()))
        .setLogRecorder(get(LogRecorder.class, overrides, new MinimalLogRecorder()))
        .setHeapSpaceMonitor(get(MemoryPressureComponentMonitor.class, overrides, new HeapSpaceMonitor()))
        .setPerformanceMonitors(get(PerformanceMonitors.class, overrides, new MinimalPerformanceMonitors()))
        .setPluginsRegister(get(PluginsRegister.class, overrides, new MinimalPluginsRegister()))
        .setPortableDateTimeFormatter(get(PortableDateTimeFormatter.class, overrides, new MinimalDateTimeFormatter()))
        .setPortableFunctionEvaluator(portableFunctionEvaluator)
        .setPreparedBundle(get(PreparedBundle.class, overrides, null))
        .setProductMetricsRecorder(get(ProductMetricsRecorder.class, overrides, new NoopProductMetricsRecorder()))
        .setReevaluationMetrics(get(ReevaluationMetrics.class, overrides, new MinimalReevaluationMetrics()))
        .setResourceBundleControl(get(ResourceBundle.Control.class, overrides, null))
        .setRuleRepository(ruleRepository)
        .setSettingsProvider(get(SettingsProvider.class, overrides, new MinimalSettingsProvider()))
        .setStatefulUiCacheAccessor(get(StatefulUiCacheAccessor.class, overrides, new MinimalStatefulUiCacheAccessor()))
        .setStrictExpressionTransformer(get(ExpressionTransformer.StrictExpressionTransformer.class, overrides, new ExpressionTransformer.StrictExpressionTransformer(new PassthroughTypeTransformer(), ruleRepository, functionRepository, ruleEvolutionMetadataProvider, functionEvolutionMetadataProvider, literalObjectReferenceFactory, new TemporalWrapper() {}, new ExpressionTransformationMetricsObserver() {})))
        .setTracer(get(SafeTracer.class, overrides, NoOpSafeTracer.INSTANCE))
        .setTimeZoneIdProvider(get(TimeZoneIdProvider.class, overrides, new MinimalTimeZoneIdProvider()))
        .setThunk(thunk)
        .setUserUuidProvider(get(UserUuidProvider.class, overrides, new MinimalUserUuidProvider()))
        .setValidationOverride(get(Validation.class, overrides, new MinimalValidation()))
        .setValueObject(get(ValueObject.class, overrides, new PortableValueObject()))
        .build();

    // Replaces the bootstrap environment with the fully wired one; later readers of the global
    // environment see these components.
    EvaluationEnvironment.setEvaluationEnvironment(mockEvaluationEnvironment);
  }

  /**
   * Monitors whose observers record nothing and that give no expression stack frames.
   */
  private static ExpressionsMonitor newNoOpExpressionsMonitor() {
    // Kept in a local because the timeout monitor must report to the same illegal-states observer
    // that the monitor exposes.
    IllegalStatesMetricsObserver illegalStatesMetricsObserver = new IllegalStatesMetricsObserver() {};
    return new ExpressionsMonitor(
        new KeyInternMetricsObserver() {},
        new EvaluationMetricsObserver() {},
        illegalStatesMetricsObserver,
        new BindingsSerializationMetricsObserver() {},
        new LiteralObjectReferenceMetricsObserver() {},
        new EvaluationTimeoutMonitor(illegalStatesMetricsObserver, new TemporalWrapper() {}),
        new DiscoveryMetricsObserver() {},
        callSiteInfo -> new StackTraceElement[0]);
  }

  /**
   * Walks the overrides in order and returns the first one whose runtime class is a subtype of the
   * target. For example, one object implementing both Thunk and LogRecorder fills both slots, and
   * of two Thunk overrides only the earlier is used. A null array or no match returns the default.
   */
  private static <T> T get(Class<T> targetClass,  Object[] overrides, T defaultValue) {
    if (overrides == null) {
      return defaultValue;
    }

    for (Object override : overrides) {
      if (targetClass.isAssignableFrom(override.getClass())) {
        // This unchecked cast cannot fail, because the isAssignableFrom test just proved the type.
        return (T) override;
      }
    }

    return defaultValue;
  }
}
