/*
 * Collects the components an expression environment needs and turns them into one with build().
 * Each component lives in a private field with a getter and a setter. The setters return the
 * builder so calls chain, and build() hands the builder itself to
 * ConfigurableExpressionEnvironment. A builder starts either empty, with every reference null and
 * the stack-enrichment flag false, or as a copy of an existing ExpressionEnvironment, taking each
 * component from that environment's getters. The two expression transformers are the one linked
 * pair: setting either fills in the other if that one is still null, so the order of those two
 * calls matters.
 */
package com.torneno.environments.core;

import com.torneno.common.monitoring.MemoryPressureComponentMonitor;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.common.monitoring.SolutionMetricsRecorder;
import com.torneno.core.Localization;
import com.torneno.core.crypto.CryptographerSupplier;
import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.ExpressionTransformer.SafeExpressionTransformer;
import com.torneno.core.expr.ExpressionTransformer.StrictExpressionTransformer;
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

@SuppressWarnings("checkstyle:methodcount")
public class ExpressionEnvironmentBuilder {

  // Static builder for creating empty ExpressionEnvironment
  public static ExpressionEnvironmentBuilder init() {
    // Returns a fresh builder on each call, so setters called on one builder never affect another
    // made this way.
    return new ExpressionEnvironmentBuilder();
  }

  /**
   * Starts from an existing environment's components. Setters called afterwards replace single
   * components and leave the rest as copied, e.g. init(env).setTracer(t) yields a builder whose
   * fields match env's except the tracer.
   */
  public static ExpressionEnvironmentBuilder init(ExpressionEnvironment existingEnvironment) {
    return new ExpressionEnvironmentBuilder(existingEnvironment);
  }

  /**
   * Leaves every reference field null and the stack-enrichment flag false, the Java defaults, and
   * build() passes those on as they are.
   */
  public ExpressionEnvironmentBuilder() {
  }

  /**
   * existingEnvironment must not be null, since the first getter call would throw
   * NullPointerException. Only references are assigned, so the builder holds the same component
   * objects the source's getters return.
   */
  public ExpressionEnvironmentBuilder(final ExpressionEnvironment existingEnvironment) {
    // The environment's getter names mostly match the builder's, but not everywhere:
    // getCalendarProvider fills workingCalendarProvider, getValidation fills validationOverride,
    // and allowsNullEsIdsInStackEnrichment fills the stack-enrichment flag.
    workingCalendarProvider = existingEnvironment.getCalendarProvider();
    clientContentEngine = existingEnvironment.getClientContentEngine();
    codeCoverageController = existingEnvironment.getCodeCoverageController();
    cryptographerSupplier = existingEnvironment.getCryptographerSupplier();
    dateTimeValidator = existingEnvironment.getDateTimeValidator();
    debuggerService = existingEnvironment.getDebuggerService();
    enumProvider = existingEnvironment.getEnumProvider();
    evaluationStatusService = existingEnvironment.getEvaluationStatusService();
    evaluatorFeatureTogglesProvider = existingEnvironment.getEvaluatorFeatureTogglesProvider();
    evolutionMetadataProviders = existingEnvironment.getEvolutionMetadataProviders();
    executorProvider = existingEnvironment.getExecutorProvider();
    expressionsMonitor = existingEnvironment.getExpressionsMonitor();
    // Both transformers are assigned straight to the fields here, bypassing the setters, so
    // neither is built from the other, and a null from the source stays null.
    safeExpressionTransformer = existingEnvironment.getSafeExpressionTransformer();
    strictExpressionTransformer = existingEnvironment.getStrictExpressionTransformer();
    fileUploadClientErrorsProvider = existingEnvironment.getFileUploadClientErrorsProvider();
    functionCallProductMetricService = existingEnvironment.getFunctionCallProductMetricService();
    functionRepository = existingEnvironment.getFunctionRepository();
    // Kept apart from functionRepository and copied on its own, so the two fields can hold
    // different repositories.
    pluginReplacementFunctionRepository = existingEnvironment.getPluginReplacementFunctionRepository();
    globalEvaluationMetrics = existingEnvironment.getGlobalEvaluationMetrics();
    literalObjectReferenceFactory = existingEnvironment.getLiteralObjectReferenceFactory();
    literalStorageTypeFactory = existingEnvironment.getLiteralStorageTypeFactory();
    localization = existingEnvironment.getLocalization();
    logRecorder = existingEnvironment.getLogRecorder();
    // Whatever map the source's getter returns is held as is, and no copy is made at this point.
    launchDarklyFeatureToggles = existingEnvironment.getLaunchDarklyFeatureToggles();
    performanceMonitors = existingEnvironment.getPerformanceMonitors();
    pluginsRegister = existingEnvironment.getPluginsRegister();
    portableContentVersionService = existingEnvironment.getPortableContentVersionService();
    portableDateTimeFormatter = existingEnvironment.getPortableDateTimeFormatter();
    portableFunctionEvaluator = existingEnvironment.getPortableFunctionEvaluator();
    portableOpaqueUrlBuilder = existingEnvironment.getPortableOpaqueUrlBuilder();
    preparedBundle = existingEnvironment.getPreparedBundle();
    productMetricsRecorder = existingEnvironment.getProductMetricsRecorder();
    recordTypeFacade = existingEnvironment.getRecordTypeFacade();
    reevaluationMetrics = existingEnvironment.getReevaluationMetrics();
    resourceBundleControl = existingEnvironment.getResourceBundleControl();
    ruleRepository = existingEnvironment.getRuleRepository();
    serviceMatchGenerator = existingEnvironment.getServiceMatchGenerator();
    settingsProvider = existingEnvironment.getSettingsProvider();
    solutionMetricsRecorder = existingEnvironment.getSolutionMetricsRecorder();
    thunk = existingEnvironment.getThunk();
    tracer = existingEnvironment.getTracer();
    userUuidProvider = existingEnvironment.getUserUuidProvider();
    // The source's validation lands in the override slot, so a copied builder passes on that
    // Validation unless setValidationOverride replaces it.
    validationOverride = existingEnvironment.getValidation();
    isSailStackEnrichmentEnabled = existingEnvironment.allowsNullEsIdsInStackEnrichment();
    // A field added to the builder needs its own line in this constructor, or builders copied from
    // an environment will leave it null.
    heapSpaceMonitor = existingEnvironment.getHeapSpaceMonitor();
  }

  /**
   * Hands the builder itself to ConfigurableExpressionEnvironment, with no copy of the fields made
   * here. A component never set arrives as null, and the flag as false.
   */
  public ExpressionEnvironment build() {
    return new ConfigurableExpressionEnvironment(this);
  }

  // ====================================================================================
  //  FIELDS and GETTERs/SETTERS
  // ====================================================================================

  private DebuggerService debuggerService;

  /**
   * Like every getter here, returns the stored reference, or null when nothing was set; no default
   * is filled in.
   */
  public DebuggerService getDebuggerService() {
    return debuggerService;
  }

  /**
   * Like the other chainable setters, stores the argument as is, null included, and returns this,
   * e.g. init().setDebuggerService(d).setTracer(t).build().
   */
  public ExpressionEnvironmentBuilder setDebuggerService(DebuggerService debuggerService) {
    this.debuggerService = debuggerService;
    return this;
  }

  private CodeCoverageController codeCoverageController;

  public CodeCoverageController getCodeCoverageController() {
    return codeCoverageController;
  }

  public ExpressionEnvironmentBuilder setCodeCoverageController(CodeCoverageController codeCoverageController) {
    this.codeCoverageController = codeCoverageController;
    return this;
  }

  private WorkingCalendarProvider workingCalendarProvider;

  /**
   * Named after the environment's getCalendarProvider, which the copying constructor reads, rather
   * than after the field.
   */
  public WorkingCalendarProvider getCalendarProvider() {
    return workingCalendarProvider;
  }

  public ExpressionEnvironmentBuilder setCalendarProvider(WorkingCalendarProvider workingCalendarProvider) {
    this.workingCalendarProvider = workingCalendarProvider;
    return this;
  }

  private CryptographerSupplier cryptographerSupplier;

  public CryptographerSupplier getCryptographerSupplier() {
    return cryptographerSupplier;
  }

  public ExpressionEnvironmentBuilder setCryptographerSupplier(CryptographerSupplier cryptographerSupplier) {
    this.cryptographerSupplier = cryptographerSupplier;
    return this;
  }

  private ExpressionsMonitor expressionsMonitor;

  public ExpressionsMonitor getExpressionsMonitor() {
    return expressionsMonitor;
  }

  public ExpressionEnvironmentBuilder setExpressionsMonitor(ExpressionsMonitor expressionsMonitor) {
    this.expressionsMonitor = expressionsMonitor;
    return this;
  }

  private EnumProvider enumProvider;

  public EnumProvider getEnumProvider() {
    return enumProvider;
  }

  public ExpressionEnvironmentBuilder setEnumProvider(EnumProvider enumProvider) {
    this.enumProvider = enumProvider;
    return this;
  }

  private EvaluationStatusService evaluationStatusService;

  public EvaluationStatusService getEvaluationStatusService() {
    return evaluationStatusService;
  }

  public ExpressionEnvironmentBuilder setEvaluationStatusService(EvaluationStatusService evaluationStatusService) {
    this.evaluationStatusService = evaluationStatusService;
    return this;
  }

  private EvolutionMetadataProviders evolutionMetadataProviders;

  public EvolutionMetadataProviders getEvolutionMetadataProviders() {
    return evolutionMetadataProviders;
  }

  public ExpressionEnvironmentBuilder setEvolutionMetadataProviders(EvolutionMetadataProviders evolutionMetadataProviders) {
    this.evolutionMetadataProviders = evolutionMetadataProviders;
    return this;
  }

  private PortableDateTimeFormatter portableDateTimeFormatter;

  public ExpressionEnvironmentBuilder setPortableDateTimeFormatter(PortableDateTimeFormatter portableDateTimeFormatter) {
    this.portableDateTimeFormatter = portableDateTimeFormatter;
    return this;
  }

  public PortableDateTimeFormatter getPortableDateTimeFormatter() {
    return this.portableDateTimeFormatter;
  }

  private EvaluatorFeatureTogglesProvider evaluatorFeatureTogglesProvider;

  public EvaluatorFeatureTogglesProvider getEvaluatorFeatureTogglesProvider() {
    return evaluatorFeatureTogglesProvider;
  }

  /**
   * Assigns without this. because the parameter name differs from the field; renaming the
   * parameter to match the field would make this line assign the parameter to itself and leave the
   * field unchanged.
   */
  public ExpressionEnvironmentBuilder setEvaluatorFeatureTogglesProvider(EvaluatorFeatureTogglesProvider featureTogglesProvider) {
    evaluatorFeatureTogglesProvider = featureTogglesProvider;
    return this;
  }

  private Map<String, Boolean> launchDarklyFeatureToggles;

  public Map<String, Boolean> getLaunchDarklyFeatureToggles() {
    return launchDarklyFeatureToggles;
  }

  /**
   * Stores the caller's map itself rather than a copy, so later puts or removals by the caller
   * change the map this builder holds; pass a separate map if that must not happen.
   */
  public ExpressionEnvironmentBuilder setLaunchDarklyFeatureToggles(Map<String, Boolean> featureToggles) {
    launchDarklyFeatureToggles = featureToggles;
    return this;
  }

  private FunctionCallProductMetricService functionCallProductMetricService;

  public FunctionCallProductMetricService getFunctionCallProductMetricService() {
    return functionCallProductMetricService;
  }

  public ExpressionEnvironmentBuilder setFunctionCallProductMetricService(FunctionCallProductMetricService functionCallProductMetricService) {
    this.functionCallProductMetricService = functionCallProductMetricService;
    return this;
  }

  private FunctionRepository functionRepository;

  public FunctionRepository getFunctionRepository() {
    return functionRepository;
  }

  public ExpressionEnvironmentBuilder setFunctionRepository(FunctionRepository functionRepository) {
    this.functionRepository = functionRepository;
    return this;
  }

  /**
   * Has the same type as functionRepository but is a separate field; setFunctionRepository never
   * touches it, and this setter never touches that one.
   */
  private FunctionRepository pluginReplacementFunctionRepository;

  public FunctionRepository getPluginReplacementFunctionRepository() {
    return pluginReplacementFunctionRepository;
  }

  public ExpressionEnvironmentBuilder setPluginReplacementFunctionRepository(final FunctionRepository pluginReplacementFunctionRepository) {
    this.pluginReplacementFunctionRepository = pluginReplacementFunctionRepository;
    return this;
  }

  private GlobalEvaluationMetrics globalEvaluationMetrics;

  public GlobalEvaluationMetrics getGlobalEvaluationMetrics() {
    return globalEvaluationMetrics;
  }

  public ExpressionEnvironmentBuilder setGlobalEvaluationMetrics(GlobalEvaluationMetrics globalEvaluationMetrics) {
    this.globalEvaluationMetrics = globalEvaluationMetrics;
    return this;
  }

  private Localization localization;

  public ExpressionEnvironmentBuilder setLocalization(Localization localization) {
    this.localization = localization;
    return this;
  }

  public Localization getLocalization() {
    return localization;
  }

  private LogRecorder logRecorder;

  public LogRecorder getLogRecorder() {
    return logRecorder;
  }

  public ExpressionEnvironmentBuilder setLogRecorder(LogRecorder logRecorder) {
    this.logRecorder = logRecorder;
    return this;
  }

  private PerformanceMonitors performanceMonitors;

  public PerformanceMonitors getPerformanceMonitors() {
    return performanceMonitors;
  }

  public ExpressionEnvironmentBuilder setPerformanceMonitors(PerformanceMonitors performanceMonitors) {
    this.performanceMonitors = performanceMonitors;
    return this;
  }

  private PortableContentVersionService portableContentVersionService;

  public PortableContentVersionService getPortableContentVersionService() {
    return portableContentVersionService;
  }

  public ExpressionEnvironmentBuilder setPortableContentVersionService(PortableContentVersionService portableContentVersionService) {
    this.portableContentVersionService = portableContentVersionService;
    return this;
  }

  private PortableFunctionEvaluator portableFunctionEvaluator;

  public PortableFunctionEvaluator getPortableFunctionEvaluator() {
    return portableFunctionEvaluator;
  }

  public ExpressionEnvironmentBuilder setPortableFunctionEvaluator(PortableFunctionEvaluator portableFunctionEvaluator) {
    this.portableFunctionEvaluator = portableFunctionEvaluator;
    return this;
  }

  private PortableOpaqueUrlBuilder portableOpaqueUrlBuilder;

  public PortableOpaqueUrlBuilder getPortableOpaqueUrlBuilder() {
    return portableOpaqueUrlBuilder;
  }

  public ExpressionEnvironmentBuilder setPortableOpaqueUrlBuilder(PortableOpaqueUrlBuilder portableOpaqueUrlBuilder) {
    this.portableOpaqueUrlBuilder = portableOpaqueUrlBuilder;
    return this;
  }

  private PreparedBundle preparedBundle;

  public PreparedBundle getPreparedBundle() {
    return preparedBundle;
  }

  public ExpressionEnvironmentBuilder setPreparedBundle(PreparedBundle preparedBundle) {
    this.preparedBundle = preparedBundle;
    return this;
  }

  private ReevaluationMetrics reevaluationMetrics;

  public ReevaluationMetrics getReevaluationMetrics() {
    return reevaluationMetrics;
  }

  public ExpressionEnvironmentBuilder setReevaluationMetrics(ReevaluationMetrics reevaluationMetrics) {
    this.reevaluationMetrics = reevaluationMetrics;
    return this;
  }

  private RuleRepository ruleRepository;

  public RuleRepository getRuleRepository() {
    return ruleRepository;
  }

  public ExpressionEnvironmentBuilder setRuleRepository(RuleRepository ruleRepository) {
    this.ruleRepository = ruleRepository;
    return this;
  }

  private ServiceMatchGenerator serviceMatchGenerator;

  public ServiceMatchGenerator getServiceMatchGenerator() {
    return serviceMatchGenerator;
  }

  public ExpressionEnvironmentBuilder setServiceMatchGenerator(ServiceMatchGenerator serviceMatchGenerator) {
    this.serviceMatchGenerator = serviceMatchGenerator;
    return this;
  }

  private SettingsProvider settingsProvider;

  public SettingsProvider getSettingsProvider() {
    return settingsProvider;
  }

  public ExpressionEnvironmentBuilder setSettingsProvider(SettingsProvider settingsProvider) {
    this.settingsProvider = settingsProvider;
    return this;
  }

  private ExecutorProvider executorProvider;

  public ExecutorProvider getExecutorProvider() {
    return executorProvider;
  }

  public ExpressionEnvironmentBuilder setExecutorProvider(ExecutorProvider executorProvider) {
    this.executorProvider = executorProvider;
    return this;
  }

  private Thunk thunk;

  public Thunk getThunk() {
    return thunk;
  }

  public ExpressionEnvironmentBuilder setThunk(Thunk thunk) {
    this.thunk = thunk;
    return this;
  }

  private SafeTracer tracer;

  public SafeTracer getTracer() {
    return tracer;
  }

  public ExpressionEnvironmentBuilder setTracer(SafeTracer tracer) {
    this.tracer = tracer;
    return this;
  }

  // NOTE: Setting StrictExpressionTransformer will also set SafeExpressionTransformer if unset
  private StrictExpressionTransformer strictExpressionTransformer;

  public StrictExpressionTransformer getStrictExpressionTransformer() {
    return strictExpressionTransformer;
  }

  /**
   * Builds a new SafeExpressionTransformer from the argument only while no safe transformer is
   * set, and keeps an existing one. Example: setStrictExpressionTransformer(a) then
   * setStrictExpressionTransformer(b) leaves strict = b, but safe is still the one built from a.
   */
  public ExpressionEnvironmentBuilder setStrictExpressionTransformer(StrictExpressionTransformer expressionTransformer) {
    this.strictExpressionTransformer = expressionTransformer;
    if (safeExpressionTransformer == null) {
      safeExpressionTransformer = new SafeExpressionTransformer(expressionTransformer);
    }
    return this;
  }

  // NOTE: Setting SafeExpressionTransformer will also set StrictExpressionTransformer if unset
  private SafeExpressionTransformer safeExpressionTransformer;

  public SafeExpressionTransformer getSafeExpressionTransformer() {
    return safeExpressionTransformer;
  }

  /**
   * Mirror of the strict setter. On an empty builder, setSafeExpressionTransformer(s) sets strict
   * to a new StrictExpressionTransformer built from s; a later setStrictExpressionTransformer
   * replaces strict but keeps s, since safe is no longer null.
   */
  public ExpressionEnvironmentBuilder setSafeExpressionTransformer(SafeExpressionTransformer expressionTransformer) {
    this.safeExpressionTransformer = expressionTransformer;
    // The check reads the other field, so whichever of the two setters runs first decides what the
    // derived transformer is built from.
    if (strictExpressionTransformer == null) {
      strictExpressionTransformer = new StrictExpressionTransformer(expressionTransformer);
    }
    return this;
  }

  /**
   * Override the default Validation Settings implementation
   */
  private Validation validationOverride;

  public Validation getValidationOverride() {
    return validationOverride;
  }

  /**
   * Replaces whatever the copying constructor took from the source environment's getValidation;
   * passing null clears the field.
   */
  public ExpressionEnvironmentBuilder setValidationOverride(Validation validationOverride) {
    this.validationOverride = validationOverride;
    return this;
  }

  private UserUuidProvider userUuidProvider;

  public UserUuidProvider getUserUuidProvider() {
    return userUuidProvider;
  }

  public ExpressionEnvironmentBuilder setUserUuidProvider(UserUuidProvider userUuidProvider) {
    this.userUuidProvider = userUuidProvider;
    return this;
  }

  private PluginsRegister pluginsRegister;

  public PluginsRegister getPluginsRegister() {
    return pluginsRegister;
  }

  public ExpressionEnvironmentBuilder setPluginsRegister(PluginsRegister pluginsRegister) {
    this.pluginsRegister = pluginsRegister;
    return this;
  }

  private ProductMetricsRecorder productMetricsRecorder;

  public ProductMetricsRecorder getProductMetricsRecorder() {
    return productMetricsRecorder;
  }

  public ExpressionEnvironmentBuilder setProductMetricsRecorder(ProductMetricsRecorder productMetricsRecorder) {
    this.productMetricsRecorder = productMetricsRecorder;
    return this;
  }

  private PortableLiteralObjectReferenceFactory literalObjectReferenceFactory;

  public PortableLiteralObjectReferenceFactory getLiteralObjectReferenceFactory() {
    return literalObjectReferenceFactory;
  }

  public ExpressionEnvironmentBuilder setLiteralObjectReferenceFactory(PortableLiteralObjectReferenceFactory literalObjectReferenceFactory) {
    this.literalObjectReferenceFactory = literalObjectReferenceFactory;
    return this;
  }

  private PortableLiteralStorageTypeFactory literalStorageTypeFactory;

  public PortableLiteralStorageTypeFactory getLiteralStorageTypeFactory() {
    return literalStorageTypeFactory;
  }

  public ExpressionEnvironmentBuilder setLiteralStorageTypeFactory(PortableLiteralStorageTypeFactory literalStorageTypeFactory) {
    this.literalStorageTypeFactory = literalStorageTypeFactory;
    return this;
  }

  private PortableRecordTypeFacade recordTypeFacade;

  public PortableRecordTypeFacade getRecordTypeFacade() {
    return recordTypeFacade;
  }

  public ExpressionEnvironmentBuilder setRecordTypeFacade(PortableRecordTypeFacade recordTypeFacade) {
    this.recordTypeFacade = recordTypeFacade;
    return this;
  }

  private SolutionMetricsRecorder solutionMetricsRecorder;

  public SolutionMetricsRecorder getSolutionMetricsRecorder() {
    return solutionMetricsRecorder;
  }

  public ExpressionEnvironmentBuilder setSolutionMetricsRecorder(SolutionMetricsRecorder solutionMetricsRecorder) {
    this.solutionMetricsRecorder = solutionMetricsRecorder;
    return this;
  }

  private ClientContentEngine clientContentEngine;

  public ClientContentEngine getClientContentEngine() {
    return clientContentEngine;
  }

  public ExpressionEnvironmentBuilder setClientContentEngine(ClientContentEngine clientContentEngine) {
    this.clientContentEngine = clientContentEngine;
    return this;
  }

  private FileUploadClientErrorsProvider fileUploadClientErrorsProvider;

  public FileUploadClientErrorsProvider getFileUploadClientErrorsProvider() {
    return fileUploadClientErrorsProvider;
  }

  public ExpressionEnvironmentBuilder setFileUploadClientErrorsProvider(FileUploadClientErrorsProvider fileUploadClientErrorsProvider) {
    this.fileUploadClientErrorsProvider = fileUploadClientErrorsProvider;
    return this;
  }

  private DateTimeValidator dateTimeValidator;

  public ExpressionEnvironmentBuilder setDateTimeValidator(final DateTimeValidator dateTimeValidator) {
    this.dateTimeValidator = dateTimeValidator;
    return this;
  }

  public DateTimeValidator getDateTimeValidator() {
    return this.dateTimeValidator;
  }

  /**
   * Per the standard library, a ResourceBundle.Control shapes bundle lookup, such as formats,
   * candidate locales and caching; this builder only stores it and passes it on.
   */
  private ResourceBundle.Control resourceBundleControl;

  public ExpressionEnvironmentBuilder setResourceBundleControl(ResourceBundle.Control resourceBundleControl) {
    this.resourceBundleControl = resourceBundleControl;
    return this;
  }

  public ResourceBundle.Control getResourceBundleControl() {
    return resourceBundleControl;
  }

  /**
   * A primitive, so an empty builder starts with false, and unlike the other components it can
   * never be null.
   */
  private boolean isSailStackEnrichmentEnabled;

  /**
   * Overloaded on the getter's name: this one-argument form sets the flag and returns the builder
   * for chaining, and the no-argument form reads it.
   */
  public ExpressionEnvironmentBuilder isSailStackEnrichmentEnabled(boolean status) {
    isSailStackEnrichmentEnabled = status;
    return this;
  }

  public boolean isSailStackEnrichmentEnabled() {
    return isSailStackEnrichmentEnabled;
  }

  /**
   * Named heapSpaceMonitor but typed as MemoryPressureComponentMonitor; the copying constructor
   * fills it from the environment's getHeapSpaceMonitor.
   */
  private MemoryPressureComponentMonitor heapSpaceMonitor;

  public MemoryPressureComponentMonitor getHeapSpaceMonitor() {
    return heapSpaceMonitor;
  }

  /**
   * Returns void, unlike every other setter here, so it cannot sit inside a chain; call it as its
   * own statement on the builder before build().
   */
  public void setHeapSpaceMonitor(MemoryPressureComponentMonitor heapSpaceMonitor) {
    this.heapSpaceMonitor = heapSpaceMonitor;
  }
}
