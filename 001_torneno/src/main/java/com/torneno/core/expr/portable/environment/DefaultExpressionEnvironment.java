/*
 * Implements ExpressionEnvironment with no state of its own. Every getter but
 * getLaunchDarklyFeatureToggles calls the static EvaluationEnvironment accessor of the same name
 * and returns its result as it is, while that one method returns null. The class has no fields, so
 * any two instances answer each call alike, and callers can use the shared DEFAULT. Nothing is
 * stored between calls: each call reaches EvaluationEnvironment again, so a caller that needs a
 * current component should call the getter when it uses it instead of keeping an earlier result.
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
 * The expression environment of the process: every component is the one of the current global
 * EvaluationEnvironment, looked up on each call, so a later setEvaluationEnvironment is seen.
 */
public class DefaultExpressionEnvironment implements ExpressionEnvironment {

  /**
   * With no fields and only the implicit public constructor, a new instance would behave exactly
   * like this one, so sharing it costs nothing and saves an allocation at each use.
   */
  public static final DefaultExpressionEnvironment DEFAULT = new DefaultExpressionEnvironment();

  @Override
  public WorkingCalendarProvider getCalendarProvider() {
    // Whatever the accessor returns, null included, reaches the caller as it is. No getter in this
    // class adds a default, a wrapper or a check.
    return EvaluationEnvironment.getCalendarProvider();
  }

  @Override
  public CodeCoverageController getCodeCoverageController() {
    return EvaluationEnvironment.getCodeCoverageController();
  }

  @Override
  public CryptographerSupplier getCryptographerSupplier() {
    return EvaluationEnvironment.getCryptographerSupplier();
  }

  @Override
  public DateTimeValidator getDateTimeValidator() {
    return EvaluationEnvironment.getDateTimeValidator();
  }

  @Override
  public DebuggerService getDebuggerService() {
    return EvaluationEnvironment.getDebuggerService();
  }

  @Override
  public EnumProvider getEnumProvider() {
    return EvaluationEnvironment.getEnumProvider();
  }

  @Override
  public EvaluationStatusService getEvaluationStatusService() {
    return EvaluationEnvironment.getEvaluationStatusService();
  }

  @Override
  public EvolutionMetadataProviders getEvolutionMetadataProviders() {
    // The result is the pair defined in EvolutionMetadataProviders, so callers reach the function
    // or rule metadata through its two getters.
    return EvaluationEnvironment.getEvolutionMetadataProviders();
  }

  @Override
  public ExecutorProvider getExecutorProvider() {
    return EvaluationEnvironment.getExecutorProvider();
  }

  @Override
  public ExpressionTransformer.SafeExpressionTransformer getSafeExpressionTransformer() {
    // The safe and the strict transformer come from two separate accessors, and neither getter
    // falls back to the other, so a caller must pick the getter whose kind it needs.
    return EvaluationEnvironment.getSafeExpressionTransformer();
  }

  @Override
  public ExpressionTransformer.StrictExpressionTransformer getStrictExpressionTransformer() {
    return EvaluationEnvironment.getStrictExpressionTransformer();
  }

  @Override
  public ExpressionsMonitor getExpressionsMonitor() {
    return EvaluationEnvironment.getExpressionsMonitor();
  }

  @Override
  public EvaluatorFeatureTogglesProvider getEvaluatorFeatureTogglesProvider() {
    return EvaluationEnvironment.getEvaluatorFeatureTogglesProvider();
  }

  @Override
  public FunctionCallProductMetricService getFunctionCallProductMetricService() {
    return EvaluationEnvironment.getFunctionCallProductMetricService();
  }

  @Override
  public FunctionRepository getFunctionRepository() {
    // This repository and the plugin replacement one below are two FunctionRepository results from
    // different accessors. Neither is built from the other, so they can differ.
    return EvaluationEnvironment.getFunctionRepository();
  }

  @Override
  public FunctionRepository getPluginReplacementFunctionRepository() {
    return EvaluationEnvironment.getPluginReplacementFunctionRepository();
  }

  @Override
  public GlobalEvaluationMetrics getGlobalEvaluationMetrics() {
    return EvaluationEnvironment.getGlobalEvaluationMetrics();
  }

  @Override
  public Localization getLocalization() {
    return EvaluationEnvironment.getLocalization();
  }

  @Override
  public LogRecorder getLogRecorder() {
    return EvaluationEnvironment.getLogRecorder();
  }

  /**
   * The global environment holds no feature toggles of its own, so this is null, as it is for an
   * environment built without them.
   */
  @Override
  public Map<String, Boolean> getLaunchDarklyFeatureToggles() {
    // Callers get null here, not an empty map, so a lookup in the result without a null check
    // throws NullPointerException.
    return null;
  }

  @Override
  public PerformanceMonitors getPerformanceMonitors() {
    return EvaluationEnvironment.getPerformanceMonitors();
  }

  @Override
  public PluginsRegister getPluginsRegister() {
    return EvaluationEnvironment.getPluginsRegister();
  }

  @Override
  public PortableDateTimeFormatter getPortableDateTimeFormatter() {
    return EvaluationEnvironment.getPortableDateTimeFormatter();
  }

  @Override
  public PortableFunctionEvaluator getPortableFunctionEvaluator() {
    return EvaluationEnvironment.getPortableFunctionEvaluator();
  }

  @Override
  public PortableLiteralObjectReferenceFactory getLiteralObjectReferenceFactory() {
    return EvaluationEnvironment.getLiteralObjectReferenceFactory();
  }

  @Override
  public PortableLiteralStorageTypeFactory getLiteralStorageTypeFactory() {
    return EvaluationEnvironment.getLiteralStorageTypeFactory();
  }

  @Override
  public SafeTracer getTracer() {
    return EvaluationEnvironment.getTracer();
  }

  @Override
  public PreparedBundle getPreparedBundle() {
    return EvaluationEnvironment.getPreparedBundle();
  }

  @Override
  public ProductMetricsRecorder getProductMetricsRecorder() {
    return EvaluationEnvironment.getProductMetricsRecorder();
  }

  @Override
  public PortableRecordTypeFacade getRecordTypeFacade() {
    return EvaluationEnvironment.getRecordTypeFacade();
  }

  @Override
  public ReevaluationMetrics getReevaluationMetrics() {
    return EvaluationEnvironment.getReevaluationMetrics();
  }

  /**
   * The control steers how ResourceBundle.getBundle finds and loads bundles, and like every other
   * component here it is looked up anew on each call.
   */
  @Override
  public ResourceBundle.Control getResourceBundleControl() {
    return EvaluationEnvironment.getResourceBundleControl();
  }

  @Override
  public RuleRepository getRuleRepository() {
    return EvaluationEnvironment.getRuleRepository();
  }

  @Override
  public ServiceMatchGenerator getServiceMatchGenerator() {
    // Only the generator is returned, and a ServiceMatch is made only when the caller then calls
    // newServiceMatch on it, so each caller can make its own.
    return EvaluationEnvironment.getServiceMatchGenerator();
  }

  @Override
  public SettingsProvider getSettingsProvider() {
    return EvaluationEnvironment.getSettingsProvider();
  }

  @Override
  public SolutionMetricsRecorder getSolutionMetricsRecorder() {
    return EvaluationEnvironment.getSolutionMetricsRecorder();
  }

  @Override
  public Thunk getThunk() {
    return EvaluationEnvironment.getThunk();
  }

  @Override
  public UserUuidProvider getUserUuidProvider() {
    return EvaluationEnvironment.getUserUuidProvider();
  }

  @Override
  public Validation getValidation() {
    return EvaluationEnvironment.getValidation();
  }

  @Override
  public ClientContentEngine getClientContentEngine() {
    return EvaluationEnvironment.getClientContentEngine();
  }

  @Override
  public FileUploadClientErrorsProvider getFileUploadClientErrorsProvider() {
    return EvaluationEnvironment.getFileUploadClientErrorsProvider();
  }

  @Override
  public PortableOpaqueUrlBuilder getPortableOpaqueUrlBuilder() {
    return EvaluationEnvironment.getPortableOpaqueUrlBuilder();
  }

  @Override
  public PortableContentVersionService getPortableContentVersionService() {
    return EvaluationEnvironment.getPortableContentVersionService();
  }

  @Override
  public MemoryPressureComponentMonitor getHeapSpaceMonitor() {
    // The getter and its accessor share the name getHeapSpaceMonitor even though the returned type
    // is MemoryPressureComponentMonitor, so search by the method name when tracing where the
    // monitor comes from.
    return EvaluationEnvironment.getHeapSpaceMonitor();
  }
}
