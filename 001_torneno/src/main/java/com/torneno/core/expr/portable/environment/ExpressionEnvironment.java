/*
 * Gathers in one interface the services that expression evaluation draws on: function and rule
 * repositories, expression transformers, calendars and date-time handling, validation, content
 * handling, settings, tracing, debugging, and a range of metrics and monitors. It only hands out
 * these collaborators and keeps no state of its own. What a getter returns is therefore whatever
 * the implementation chooses, and swapping the implementation swaps all of these dependencies at
 * once. The null-esId flag is the only member with a body, so an implementation has to supply
 * every getter.
 */
package com.torneno.core.expr.portable.environment;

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
 * The interface promises nothing about the returned objects. Whether a getter returns the same
 * instance on each call, or a non-null value at all, is up to the implementation.
 */
public interface ExpressionEnvironment {

  public WorkingCalendarProvider getCalendarProvider();

  public CodeCoverageController getCodeCoverageController();

  public CryptographerSupplier getCryptographerSupplier();

  public DateTimeValidator getDateTimeValidator();

  public DebuggerService getDebuggerService();

  public EnumProvider getEnumProvider();

  public EvaluationStatusService getEvaluationStatusService();

  public EvolutionMetadataProviders getEvolutionMetadataProviders();

  public ExecutorProvider getExecutorProvider();

  /**
   * The safe and strict transformers are separate getters typed by nested types of
   * ExpressionTransformer. The caller picks the one it needs; the interface does not choose
   * between them.
   */
  public ExpressionTransformer.SafeExpressionTransformer getSafeExpressionTransformer();

  public ExpressionTransformer.StrictExpressionTransformer getStrictExpressionTransformer();

  public ExpressionsMonitor getExpressionsMonitor();

  public EvaluatorFeatureTogglesProvider getEvaluatorFeatureTogglesProvider();

  public FunctionCallProductMetricService getFunctionCallProductMetricService();

  /**
   * This repository's function resolver should consider values in {@link #getPluginReplacementFunctionRepository()} for any replaced plug-ins.
   */
  public FunctionRepository getFunctionRepository();

  /**
   * This repository function resolver should only provide user-provided functions used to replace plugin functions.
   *
   * @return A function repository for plug-in replacement functions.
   */
  public FunctionRepository getPluginReplacementFunctionRepository();

  /**
   * @return global evaluation metrics
   */
  public GlobalEvaluationMetrics getGlobalEvaluationMetrics();

  public Localization getLocalization();

  public LogRecorder getLogRecorder();

  /**
   * Feature toggles exposed as a plain map from name to Boolean, apart from the provider returned
   * by getEvaluatorFeatureTogglesProvider. Because this is Map.get on a java.util.Map, a toggle
   * name with no entry reads as null, not false.
   */
  public Map<String, Boolean> getLaunchDarklyFeatureToggles();

  public PerformanceMonitors getPerformanceMonitors();

  public PluginsRegister getPluginsRegister();

  public PortableDateTimeFormatter getPortableDateTimeFormatter();

  public PortableFunctionEvaluator getPortableFunctionEvaluator();

  public PortableLiteralObjectReferenceFactory getLiteralObjectReferenceFactory();

  public PortableLiteralStorageTypeFactory getLiteralStorageTypeFactory();

  public SafeTracer getTracer();

  public PreparedBundle getPreparedBundle();

  public ProductMetricsRecorder getProductMetricsRecorder();

  public PortableRecordTypeFacade getRecordTypeFacade();

  public ReevaluationMetrics getReevaluationMetrics();

  /**
   * A java.util.ResourceBundle.Control can be passed to ResourceBundle.getBundle to steer which
   * candidate locales and formats are tried and how loaded bundles are cached.
   */
  public ResourceBundle.Control getResourceBundleControl();

  public RuleRepository getRuleRepository();

  public ServiceMatchGenerator getServiceMatchGenerator();

  public SettingsProvider getSettingsProvider();

  public SolutionMetricsRecorder getSolutionMetricsRecorder();

  public Thunk getThunk();

  public UserUuidProvider getUserUuidProvider();

  public Validation getValidation();

  public ClientContentEngine getClientContentEngine();

  public FileUploadClientErrorsProvider getFileUploadClientErrorsProvider();

  public PortableOpaqueUrlBuilder getPortableOpaqueUrlBuilder();

  public PortableContentVersionService getPortableContentVersionService();

  /**
   * The getter is named for heap space, but its return type is the general memory-pressure monitor
   * from common monitoring.
   */
  public MemoryPressureComponentMonitor getHeapSpaceMonitor();

  /**
   *
   * @return Whether {@link com.torneno.suiteapi.expression.Id} instances containing a null esId should be considered when
   *         enriching a {@link com.torneno.core.expr.Id}.
   */
  default public boolean allowsNullEsIdsInStackEnrichment() {
    // Defaults to false, so an implementation that does not override this opts out of considering
    // ids whose esId is null.
    return false;
  }

}
