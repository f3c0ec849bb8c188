/*
 * Holds the process-wide set of services that expression evaluation uses, as one immutable object
 * built from an EvaluationEnvironmentBuilder and published through static slots. There are two
 * slots: a full environment and a bootstrap one. Most static getters go through get(), which fills
 * the full slot from a registered supplier when it is empty and throws if it is still empty. A few
 * getters go through getBootstrap(), which takes the full environment first and falls back to the
 * bootstrap one. Installing a full environment also installs it as bootstrap. Locale display
 * formats set before any full environment exists are buffered and flushed when one is installed.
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
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.UserUuidProvider;
import com.torneno.core.expr.portable.ValueObject;
import com.torneno.core.expr.portable.content.ClientContentEngine;
import com.torneno.core.expr.portable.content.FileUploadClientErrorsProvider;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.performance.PerformanceMonitors;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.portable.security.PortableHrefSecurity;
import com.torneno.core.expr.portable.validation.DefaultValidation;
import com.torneno.core.expr.portable.validation.Validation;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.type.Cast;
import com.torneno.coverage.controllers.CodeCoverageController;
import com.torneno.debugger.DebuggerService;
import com.torneno.environments.core.DefaultSailErrorStackForTestsFeatureFlag;
import com.torneno.expr.server.environment.StatefulUiCacheAccessor;
import com.torneno.suiteapi.expression.LocaleDisplayFormat;
import com.torneno.tracing.SafeTracer;
import com.torneno.type.formatter.PortableValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Supplier;

/**
 * Instances come only from the package-private constructor, so each field is fixed for the
 * object's lifetime. Replacing a service means building and installing a new environment. The
 * static slots are plain fields: only the format buffer is guarded by a lock.
 */
public final class EvaluationEnvironment {
  /**
   * Buffer for locale display formats that arrive while the full slot is empty. Every access
   * synchronizes on the list itself. It is filled by setDisplayFormatsForLocales and drained by
   * setBootstrapEvaluationEnvironment once isConfigured is true.
   */
  private static final List<LocaleDisplayFormat> localeDisplayFormatList = new ArrayList<>();
  private final ExpressionsMonitor expressionsMonitor;
  private final WorkingCalendarProvider workingCalendarProvider;
  private final CryptographerSupplier cryptographerSupplier;
  private final DebuggerService debuggerService;
  private final EncryptionStringServiceProvider encryptionStringServiceProvider;
  private final EnumProvider enumProvider;
  private final EvaluationStatusService evaluationStatusService;
  private final EvolutionMetadataProviders evolutionMetadataProviders;
  private final ExpressionTransformer.SafeExpressionTransformer safeExpressionTransformer;
  private final ExpressionTransformer.StrictExpressionTransformer strictExpressionTransformer;
  private final EvaluatorFeatureTogglesProvider evaluatorFeatureTogglesProvider;
  private final FunctionCallProductMetricService functionCallProductMetricService;
  private final FunctionRepository functionRepository;
  private final FunctionRepository pluginReplacementFunctionRepository;
  private final GlobalEvaluationMetrics globalEvaluationMetrics;
  private final PortableAppianCacheFactory appianCacheFactory;
  private final PortableLiteralObjectReferenceFactory literalObjectReferenceFactory;
  private final PortableLiteralStorageTypeFactory literalStorageTypeFactory;
  private final Localization localization;
  private final LogRecorder logRecorder;
  private final PerformanceMonitors performanceMonitors;
  private final PortableDateTimeFormatter portableDateTimeFormatter;
  private final PortableFunctionEvaluator portableFunctionEvaluator;
  private final PortableHrefSecurity portableHrefSecurity;
  private final PreparedBundle preparedBundle;
  private final ReevaluationMetrics reevaluationMetrics;
  private final RuleRepository ruleRepository;
  private final ServiceMatchGenerator serviceMatchGenerator;
  private final SettingsProvider settingsProvider;
  private final Thunk thunk;
  private final TimeZoneIdProvider timeZoneIdProvider;
  private final SafeTracer tracer;
  /**
   * Not copied directly from the builder but chosen in the constructor, and may be null;
   * getValidation returns whatever was chosen.
   */
  private final Validation validation;
  private final PortableValueFormatter valueFormatter;
  private final ValueObject valueObject;
  private final ExecutorProvider executorProvider;
  private final PortableOpaqueUrlBuilder portableOpaqueUrlBuilder;
  private final StatefulUiCacheAccessor statefulUiCacheAccessor;
  private final UserUuidProvider userUuidProvider;
  private final PluginsRegister pluginsRegister;
  private final ProductMetricsRecorder productMetricsRecorder;
  private final PortableRecordTypeFacade recordTypeFacade;
  private final SolutionMetricsRecorder solutionMetricsRecorder;
  private final CodeCoverageController codeCoverageController;
  private final ClientContentEngine clientContentEngine;
  private final FileUploadClientErrorsProvider fileUploadClientErrorsProvider;
  private final DateTimeValidator dateTimeValidator;
  private final ResourceBundle.Control resourceBundleControl;
  private final PortableContentVersionService portableContentVersionService;
  private final MemoryPressureComponentMonitor heapSpaceMonitor;
  private final PortableParseModelFactory<?> portableParseModelFactory;
  private final PortableParseModelExpressionBuilder portableParseModelExpressionBuilder;
  /**
   * Taken from DefaultSailErrorStackForTestsFeatureFlag.singleton() when the object is created,
   * not from the builder, so a builder cannot set it.
   */
  private final SailErrorStackForTestsFeatureFlag getSailErrorStackForTestsFeatureFlag =
      DefaultSailErrorStackForTestsFeatureFlag.singleton();
  /**
   * Bootstrap slot, read only by getBootstrap and bootstrapIsConfigured. It lets the few bootstrap
   * getters work before a full environment exists.
   */
  private static EvaluationEnvironment bootstrapEvaluationEnvironment;
  /**
   * Full slot, read by get, isConfigured and peekEvaluationEnvironment.
   */
  private static EvaluationEnvironment evaluationEnvironment;
  /**
   * Used by configure to fill the full slot lazily. A value obtained this way is assigned
   * directly, so it skips the type-cache check, the bootstrap slot and the format flush that
   * setEvaluationEnvironment performs.
   */
  private static Supplier<EvaluationEnvironment> evaluationEnvironmentSupplier;

  /**
   * Copies each component from the builder as is; a component the builder lacks stays null here.
   * The fields that DefaultValidation reads (content version service, opaque URL builder, stateful
   * UI cache accessor, cache factory, settings provider) are all assigned above the validation
   * choice. Moving any of them below it would hand DefaultValidation a null.
   */
  EvaluationEnvironment(EvaluationEnvironmentBuilder evaluationEnvironmentBuilder) {
    this.expressionsMonitor = evaluationEnvironmentBuilder.getExpressionsMonitor();
    this.workingCalendarProvider = evaluationEnvironmentBuilder.getCalendarProvider();
    this.cryptographerSupplier = evaluationEnvironmentBuilder.getCryptographerSupplier();
    this.debuggerService = evaluationEnvironmentBuilder.getDebuggerService();
    this.codeCoverageController = evaluationEnvironmentBuilder.getCodeCoverageController();
    this.encryptionStringServiceProvider = evaluationEnvironmentBuilder.getEncryptionStringServiceProvider();
    this.enumProvider = evaluationEnvironmentBuilder.getEnumProvider();
    this.evaluationStatusService = evaluationEnvironmentBuilder.getEvaluationStatusService();
    this.evolutionMetadataProviders = evaluationEnvironmentBuilder.getEvolutionMetadataProviders();
    this.safeExpressionTransformer = evaluationEnvironmentBuilder.getSafeExpressionTransformer();
    this.strictExpressionTransformer = evaluationEnvironmentBuilder.getStrictExpressionTransformer();
    this.evaluatorFeatureTogglesProvider = evaluationEnvironmentBuilder.getEvaluatorFeatureTogglesProvider();
    this.functionCallProductMetricService = evaluationEnvironmentBuilder.getFunctionCallProductMetricService();
    this.functionRepository = evaluationEnvironmentBuilder.getFunctionRepository();
    this.pluginReplacementFunctionRepository = evaluationEnvironmentBuilder.getPluginReplacementFunctionRepository();
    this.globalEvaluationMetrics = evaluationEnvironmentBuilder.getGlobalEvaluationMetrics();
    this.appianCacheFactory = evaluationEnvironmentBuilder.getAppianCacheFactory();
    this.literalObjectReferenceFactory = evaluationEnvironmentBuilder.getLiteralObjectReferenceFactory();
    this.literalStorageTypeFactory = evaluationEnvironmentBuilder.getLiteralStorageTypeFactory();
    this.localization = evaluationEnvironmentBuilder.getLocalization();
    this.logRecorder = evaluationEnvironmentBuilder.getLogRecorder();
    this.performanceMonitors = evaluationEnvironmentBuilder.getPerformanceMonitors();
    this.portableDateTimeFormatter = evaluationEnvironmentBuilder.getPortableDateTimeFormatter();
    this.portableFunctionEvaluator = evaluationEnvironmentBuilder.getPortableFunctionEvaluator();
    this.portableHrefSecurity = evaluationEnvironmentBuilder.getPortableHrefSecurity();
    this.preparedBundle = evaluationEnvironmentBuilder.getPreparedBundle();
    this.reevaluationMetrics = evaluationEnvironmentBuilder.getReevaluationMetrics();
    this.ruleRepository = evaluationEnvironmentBuilder.getRuleRepository();
    this.settingsProvider = evaluationEnvironmentBuilder.getSettingsProvider();
    this.thunk = evaluationEnvironmentBuilder.getThunk();
    this.timeZoneIdProvider = evaluationEnvironmentBuilder.getTimeZoneIdProvider();
    this.tracer = evaluationEnvironmentBuilder.getTracer();
    this.serviceMatchGenerator = evaluationEnvironmentBuilder.getServiceMatchGenerator();
    this.executorProvider = evaluationEnvironmentBuilder.getExecutorProvider();
    this.portableOpaqueUrlBuilder = evaluationEnvironmentBuilder.getPortableOpaqueUrlBuilder();
    this.statefulUiCacheAccessor = evaluationEnvironmentBuilder.getStatefulUiCacheAccessor();
    this.userUuidProvider = evaluationEnvironmentBuilder.getUserUuidProvider();
    this.pluginsRegister = evaluationEnvironmentBuilder.getPluginsRegister();
    this.productMetricsRecorder = evaluationEnvironmentBuilder.getProductMetricsRecorder();
    this.recordTypeFacade = evaluationEnvironmentBuilder.getRecordTypeFacade();
    this.dateTimeValidator = evaluationEnvironmentBuilder.getDateTimeValidator();
    this.resourceBundleControl = evaluationEnvironmentBuilder.getResourceBundleControl();
    this.portableContentVersionService = evaluationEnvironmentBuilder.getPortableContentVersionService();
    this.heapSpaceMonitor = evaluationEnvironmentBuilder.getHeapSpaceMonitor();
    this.portableParseModelFactory = evaluationEnvironmentBuilder.getPortableParseModelFactory();
    this.portableParseModelExpressionBuilder = evaluationEnvironmentBuilder.getPortableParseModelExpressionBuilder();

    // Picks validation in this order: an explicit override wins. Otherwise a DefaultValidation is
    // built when both the content version service and the opaque URL builder are present.
    // Otherwise validation stays null.
    if (evaluationEnvironmentBuilder.getValidationOverride() != null) {
      this.validation = evaluationEnvironmentBuilder.getValidationOverride();
    } else if (portableContentVersionService != null && portableOpaqueUrlBuilder != null) {
      this.validation = new DefaultValidation(
          portableContentVersionService,
          portableOpaqueUrlBuilder,
          statefulUiCacheAccessor,
          appianCacheFactory,
          settingsProvider);
    } else {
      this.validation = null;
    }
    this.valueFormatter = evaluationEnvironmentBuilder.getValueFormatter();
    this.valueObject = evaluationEnvironmentBuilder.getValueObject();
    this.solutionMetricsRecorder = evaluationEnvironmentBuilder.getSolutionMetricsRecorder();
    // The security setting acts when the environment is constructed, not when it is installed.
    // Building an environment with safe handling enabled switches on Cast's global restriction
    // even if that environment is never published, and no code here turns it back off.
    PortableSecurityConfiguration securityConfiguration = evaluationEnvironmentBuilder.getSecurityConfiguration();
    if (securityConfiguration != null && securityConfiguration.isSafeHandlingOfDecryptedTextEnabled()) {
      Cast.disallowCastsFromDecryptedText();
    }
    this.clientContentEngine = evaluationEnvironmentBuilder.getClientContentEngine();
    this.fileUploadClientErrorsProvider = evaluationEnvironmentBuilder.getFileUploadClientErrorsProvider();
  }

  /**
   * Installs an environment as bootstrap only; isConfigured and get() still see the old full slot.
   */
  public static void setBootstrapEvaluationEnvironment(EvaluationEnvironment evaluationEnvironment) {
    // Must run before the assignment, because it compares the new environment against the one
    // currently in the bootstrap slot.
    clearTypeCacheOnThunkChange(evaluationEnvironment, bootstrapEvaluationEnvironment);
    bootstrapEvaluationEnvironment = evaluationEnvironment;
    // isConfigured looks at the full slot, not the bootstrap one. So buffered formats go to the
    // full environment's Localization, and they stay buffered while no full environment exists.
    if (isConfigured()) {
      // Locking the list keeps a concurrent setDisplayFormatsForLocales from appending between the
      // copy and the clear, which would drop that format.
      synchronized (localeDisplayFormatList) {
        if (localeDisplayFormatList.size() > 0) {
          // Copying to an array lets the list be cleared right after the hand-off. getLocalization
          // goes through get(), which cannot throw here because isConfigured was just checked.
          LocaleDisplayFormat[] ldfs = localeDisplayFormatList.toArray(new LocaleDisplayFormat[0]);
          EvaluationEnvironment.getLocalization().setDisplayFormatsForLocales(ldfs);
          localeDisplayFormatList.clear();
        }
      }
    }
  }

  /**
   * Passing null empties both slots, and clears non-built-in types if a previous environment
   * existed.
   */
  public static void setEvaluationEnvironment(EvaluationEnvironment newEvaluationEnvironment) {
    // Compares against the old full environment. The bootstrap call below compares against the old
    // bootstrap one, so Type.clearNonBuiltInTypes can run twice in one install.
    clearTypeCacheOnThunkChange(newEvaluationEnvironment, evaluationEnvironment);
    evaluationEnvironment = newEvaluationEnvironment;
    // Runs after the full slot is assigned, so its isConfigured check and the buffered-format
    // flush see the new full environment.
    setBootstrapEvaluationEnvironment(newEvaluationEnvironment);
  }

  /**
   * Decides whether cached non-built-in types must be dropped when a slot changes. Old null means
   * a first install, so nothing is cleared. New null always clears. Otherwise types are cleared
   * only when the thunks differ in class. Examples: old thunk of class A and new thunk of class A
   * keeps the cache; old A and new B clears it; both thunks null keeps it; only one null clears
   * it.
   */
  private static void clearTypeCacheOnThunkChange(
      EvaluationEnvironment newEvaluationEnvironment,
      EvaluationEnvironment oldEvaluationEnvironment) {
    if (oldEvaluationEnvironment == null) {
      return;
    }
    if (newEvaluationEnvironment == null || !areThunksSameClass(newEvaluationEnvironment, oldEvaluationEnvironment)) {
      Type.clearNonBuiltInTypes();
    }
  }

  /**
   * Compares runtime classes, not instances, so two distinct thunk objects of the same class count
   * as the same. Callers must pass two non-null environments.
   */
  private static boolean areThunksSameClass(
      EvaluationEnvironment newEvaluationEnvironment,
      EvaluationEnvironment oldEvaluationEnvironment) {
    if (oldEvaluationEnvironment.thunk != null && newEvaluationEnvironment.thunk != null) {
      return Objects.equals(oldEvaluationEnvironment.thunk.getClass(), newEvaluationEnvironment.thunk.getClass());
    }
    // Reached when at least one thunk is null. The result is true only when both are null.
    return oldEvaluationEnvironment.thunk == null && newEvaluationEnvironment.thunk == null;
  }

  /**
   * Consulted only when the full slot is empty. Swapping the supplier after configure has filled
   * the slot has no effect until the slot is cleared through setEvaluationEnvironment(null).
   */
  public static void setEvaluationEnvironmentSupplier(Supplier<EvaluationEnvironment> evaluationEnvironmentSupplier) {
    EvaluationEnvironment.evaluationEnvironmentSupplier = evaluationEnvironmentSupplier;
  }

  /**
   * Does not call the supplier. With only a supplier registered, the bootstrap getters throw until
   * something calls get or configure.
   */
  private static EvaluationEnvironment getBootstrap() {
    if (evaluationEnvironment != null) {
      return evaluationEnvironment;
    } else if (bootstrapEvaluationEnvironment != null) {
      return bootstrapEvaluationEnvironment;
    } else {
      throw new IllegalStateException("Bootstrap Expression evaluation environment has not been configured. Either configure " +
          "MinimalEvaluationEnvironment or use ServerEvaluationEnvironmentSpringConfig");
    }
  }

  // Returns the current environment without trying to configure it.
  public static EvaluationEnvironment peekEvaluationEnvironment() {
    return evaluationEnvironment;
  }

  /**
   * Runs configure on every call, so each static getter that uses it can trigger the supplier on
   * first use and throws IllegalStateException when no environment can be found.
   */
  private static EvaluationEnvironment get() {
    configure();
    return evaluationEnvironment;
  }

  /**
   * The supplier is called only while the full slot is empty. If it returns null, the check below
   * throws. Filling the slot here does not update the bootstrap slot or flush buffered formats.
   */
  public static void configure() {
    if (evaluationEnvironment == null && evaluationEnvironmentSupplier != null) {
      evaluationEnvironment = evaluationEnvironmentSupplier.get();
    }
    if (!isConfigured()) {
      throw new IllegalStateException("Expression evaluation environment has not been configured. Either configure " +
          "MinimalEvaluationEnvironment or use ServerEvaluationEnvironmentSpringConfig");
    }
  }

  /**
   * Looks only at the full slot and does not call the supplier. It can return false while a
   * supplier is registered, and setDisplayFormatsForLocales then buffers rather than applying.
   */
  public static boolean isConfigured() {
    return evaluationEnvironment != null;
  }

  /**
   * Becomes true after either setter receives a non-null environment, since
   * setEvaluationEnvironment also fills the bootstrap slot.
   */
  public static boolean bootstrapIsConfigured() {
    return bootstrapEvaluationEnvironment != null;
  }

  /**
   * Like most getters below, this reads through get(), so it needs a full environment or a
   * supplier and may return null when the builder lacked the component.
   */
  public static DebuggerService getDebuggerService() {
    return get().debuggerService;
  }

  public static CodeCoverageController getCodeCoverageController() {
    return get().codeCoverageController;
  }

  public static WorkingCalendarProvider getCalendarProvider() {
    return get().workingCalendarProvider;
  }

  public static CryptographerSupplier getCryptographerSupplier() {
    return get().cryptographerSupplier;
  }

  public static DateTimeValidator getDateTimeValidator() {
    return get().dateTimeValidator;
  }

  public static ResourceBundle.Control getResourceBundleControl() {
    return get().resourceBundleControl;
  }

  public static ExpressionsMonitor getExpressionsMonitor() {
    return get().expressionsMonitor;
  }

  /**
   * One of the getters that use getBootstrap; the evolution metadata, rule repository, thunk and
   * cache factory getters do too. They work with only a bootstrap environment set.
   */
  public static ExpressionTransformer.StrictExpressionTransformer getStrictExpressionTransformer() {
    return getBootstrap().strictExpressionTransformer;
  }

  public static ExpressionTransformer.SafeExpressionTransformer getSafeExpressionTransformer() {
    return getBootstrap().safeExpressionTransformer;
  }

  public static EvaluatorFeatureTogglesProvider getEvaluatorFeatureTogglesProvider() {
    return get().evaluatorFeatureTogglesProvider;
  }

  public static FunctionCallProductMetricService getFunctionCallProductMetricService() {
    return get().functionCallProductMetricService;
  }

  /**
   * May return null when the builder had no validation override and lacked either the content
   * version service or the opaque URL builder.
   */
  public static Validation getValidation() {
    return get().validation;
  }

  public static EncryptionStringServiceProvider getEncryptionStringServiceProvider() {
    return get().encryptionStringServiceProvider;
  }

  public static EnumProvider getEnumProvider() {
    return get().enumProvider;
  }

  public static EvaluationStatusService getEvaluationStatusService() {
    return get().evaluationStatusService;
  }

  public static EvolutionMetadataProviders getEvolutionMetadataProviders() {
    return getBootstrap().evolutionMetadataProviders;
  }

  public static FunctionRepository getFunctionRepository() {
    return get().functionRepository;
  }

  public static FunctionRepository getPluginReplacementFunctionRepository() {
    return get().pluginReplacementFunctionRepository;
  }

  public static GlobalEvaluationMetrics getGlobalEvaluationMetrics() {
    return get().globalEvaluationMetrics;
  }

  public static Localization getLocalization() {
    return get().localization;
  }

  public static LogRecorder getLogRecorder() {
    return get().logRecorder;
  }

  public static PortableDateTimeFormatter getPortableDateTimeFormatter() {
    return get().portableDateTimeFormatter;
  }

  public static PerformanceMonitors getPerformanceMonitors() {
    return get().performanceMonitors;
  }

  public static PortableFunctionEvaluator getPortableFunctionEvaluator() {
    return get().portableFunctionEvaluator;
  }

  public static PortableHrefSecurity getPortableHrefSecurity() {
    return get().portableHrefSecurity;
  }

  public static PreparedBundle getPreparedBundle() {
    return get().preparedBundle;
  }

  public static ReevaluationMetrics getReevaluationMetrics() {
    return get().reevaluationMetrics;
  }

  public static RuleRepository getRuleRepository() {
    return getBootstrap().ruleRepository;
  }

  public static SettingsProvider getSettingsProvider() {
    return get().settingsProvider;
  }

  public static ExecutorProvider getExecutorProvider() {
    return get().executorProvider;
  }

  /**
   * Resolved through getBootstrap, so the thunk comes from the full environment when one exists,
   * else from the bootstrap one.
   */
  public static Thunk getThunk() {
    return getBootstrap().thunk;
  }

  public static MemoryPressureComponentMonitor getHeapSpaceMonitor() {
    return get().heapSpaceMonitor;
  }

  /**
   * Reads this instance's thunk without touching the static slots, so it works on an environment
   * that was never installed.
   */
  public Thunk getThunkNonStatic() {
    return thunk;
  }

  public static TimeZoneIdProvider getTimeZoneIdProvider() {
    return get().timeZoneIdProvider;
  }

  public static SafeTracer getTracer() {
    return get().tracer;
  }

  public static ValueObject getValueObject() {
    return get().valueObject;
  }

  public static PortableAppianCacheFactory getAppianCacheFactory() {
    return getBootstrap().appianCacheFactory;
  }

  public static ServiceMatchGenerator getServiceMatchGenerator() {
    return get().serviceMatchGenerator;
  }

  public static PortableOpaqueUrlBuilder getPortableOpaqueUrlBuilder() {
    return get().portableOpaqueUrlBuilder;
  }

  public static StatefulUiCacheAccessor getStatefulUiCacheAccessor() {
    return get().statefulUiCacheAccessor;
  }

  // Formats set before the environment is configured are kept until it is.
  public static void setDisplayFormatsForLocales(LocaleDisplayFormat[] ldfs) {
    // When configured, the array goes straight to Localization unfiltered, null included.
    if (EvaluationEnvironment.isConfigured()) {
      EvaluationEnvironment.getLocalization().setDisplayFormatsForLocales(ldfs);
    } else {
      // Without a full environment, null or empty arrays are ignored. Other elements are appended
      // in order, duplicates kept, and later applied in one call with the earlier buffered ones
      // first.
      if (ldfs != null && ldfs.length > 0) {
        synchronized (localeDisplayFormatList) {
          for (LocaleDisplayFormat ldf : ldfs) {
            localeDisplayFormatList.add(ldf);
          }
        }
      }
    }
  }

  public static UserUuidProvider getUserUuidProvider() {
    return get().userUuidProvider;
  }

  public static PluginsRegister getPluginsRegister() {
    return get().pluginsRegister;
  }

  public static ProductMetricsRecorder getProductMetricsRecorder() {
    return get().productMetricsRecorder;
  }

  public static PortableLiteralObjectReferenceFactory getLiteralObjectReferenceFactory() {
    return get().literalObjectReferenceFactory;
  }

  public static PortableLiteralStorageTypeFactory getLiteralStorageTypeFactory() {
    return get().literalStorageTypeFactory;
  }

  public static PortableValueFormatter getValueFormatter() {
    return get().valueFormatter;
  }

  public static PortableRecordTypeFacade getRecordTypeFacade() {
    return get().recordTypeFacade;
  }

  public static SolutionMetricsRecorder getSolutionMetricsRecorder() {
    return get().solutionMetricsRecorder;
  }

  public static ClientContentEngine getClientContentEngine() {
    return get().clientContentEngine;
  }

  public static FileUploadClientErrorsProvider getFileUploadClientErrorsProvider() {
    return get().fileUploadClientErrorsProvider;
  }

  public static PortableContentVersionService getPortableContentVersionService() {
    return get().portableContentVersionService;
  }

  /**
   * Returns the flag taken from the singleton at construction, through get(), so an environment
   * must be configured.
   */
  public static SailErrorStackForTestsFeatureFlag getDoAddSailStackTraceWhenNoEsIdProvider() {
    return get().getSailErrorStackForTestsFeatureFlag;
  }

  public ClientContentEngine getClientContentEngineNonStatic() {
    // Does not call EvaluationEnvironment.get, so no configured environment is needed.
    return clientContentEngine;
  }

  /**
   * The factory's type parameter is not fixed here, so callers receive a wildcard type and must
   * handle its result generically.
   */
  public static PortableParseModelFactory<?> getPortableParseModelFactory() {
    return get().portableParseModelFactory;
  }

  public static PortableParseModelExpressionBuilder getPortableParseModelExpressionBuilder() {
    return get().portableParseModelExpressionBuilder;
  }
}
