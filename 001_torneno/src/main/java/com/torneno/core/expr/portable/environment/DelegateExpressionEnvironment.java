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
 * An environment that hands every component request to delegate(). Implementations need only
 * supply delegate() and override the getters whose component should differ; every other getter
 * still answers from the delegate. The deprecation suppression covers the whole interface, so
 * forwarding a deprecated type or member adds no warnings.
 */
@SuppressWarnings("deprecation")
public interface DelegateExpressionEnvironment extends ExpressionEnvironment {
  /**
   * Every default getter calls this afresh and nothing here caches the result. An implementation
   * should return the same environment each time, or one caller could receive components from
   * different environments. Returning null makes each getter that is not overridden throw
   * NullPointerException.
   */
  ExpressionEnvironment delegate();

  /**
   * Every getter below follows this pattern, with no null check, no fallback and no copying.
   * Whatever the delegate returns, including null, reaches the caller unchanged.
   */
  default WorkingCalendarProvider getCalendarProvider() {
    return delegate().getCalendarProvider();
  }

  default CodeCoverageController getCodeCoverageController() {
    return delegate().getCodeCoverageController();
  }

  /**
   * @return the {@link CryptographerSupplier} component.
   */
  default CryptographerSupplier getCryptographerSupplier() {
    return delegate().getCryptographerSupplier();
  }

  /**
   * @return the {@link DateTimeValidator} component.
   */
  default DateTimeValidator getDateTimeValidator() {
    return delegate().getDateTimeValidator();
  }

  default DebuggerService getDebuggerService() {
    return delegate().getDebuggerService();
  }

  /**
   * @return the {@link EnumProvider} component.
   */
  default EnumProvider getEnumProvider() {
    return delegate().getEnumProvider();
  }

  /**
   * @return an {@link EvaluationStatusService} which allows functions to determine
   * whether the expression being evaluated has timed out.
   */
  default EvaluationStatusService getEvaluationStatusService() {
    // Timeout checks made through this getter use the delegate's status service unless an
    // implementation overrides it.
    return delegate().getEvaluationStatusService();
  }

  /**
   * @return the {@link EvolutionMetadataProviders} wrapper object.
   */
  default EvolutionMetadataProviders getEvolutionMetadataProviders() {
    return delegate().getEvolutionMetadataProviders();
  }

  /**
   * @return an {@link ExecutorProvider}.
   */
  default ExecutorProvider getExecutorProvider() {
    return delegate().getExecutorProvider();
  }

  /**
   * @return an {@link ExpressionTransformer.SafeExpressionTransformer} which is the implementation for the desired
   * runtime environment used to filter expressions.
   */
  default ExpressionTransformer.SafeExpressionTransformer getSafeExpressionTransformer() {
    // The safe and strict transformers are forwarded separately, so overriding one of them leaves
    // the other coming from the delegate.
    return delegate().getSafeExpressionTransformer();
  }

  /**
   * @return an {@link ExpressionTransformer.StrictExpressionTransformer} which is the implementation for the desired
   * runtime environment used to filter expressions.
   */
  default ExpressionTransformer.StrictExpressionTransformer getStrictExpressionTransformer() {
    return delegate().getStrictExpressionTransformer();
  }

  /**
   * @return an {@link ExpressionsMonitor} used to record monitoring.
   */
  default ExpressionsMonitor getExpressionsMonitor() {
    return delegate().getExpressionsMonitor();
  }

  default EvaluatorFeatureTogglesProvider getEvaluatorFeatureTogglesProvider() {
    return delegate().getEvaluatorFeatureTogglesProvider();
  }

  default FunctionCallProductMetricService getFunctionCallProductMetricService() {
    return delegate().getFunctionCallProductMetricService();
  }

  /**
   * @return a {@link FunctionRepository}.
   */
  default FunctionRepository getFunctionRepository() {
    return delegate().getFunctionRepository();
  }

  /**
   * This is independent of getFunctionRepository, so overriding either one does not change what
   * the other returns.
   */
  default FunctionRepository getPluginReplacementFunctionRepository() {
    return delegate().getPluginReplacementFunctionRepository();
  }

  /**
   * @return the {@link GlobalEvaluationMetrics} object.
   */
  default GlobalEvaluationMetrics getGlobalEvaluationMetrics() {
    return delegate().getGlobalEvaluationMetrics();
  }

  /**
   * @return a {@link Localization}.
   */
  default Localization getLocalization() {
    return delegate().getLocalization();
  }

  default LogRecorder getLogRecorder() {
    return delegate().getLogRecorder();
  }

  /**
   * This method neither copies nor wraps the map, so any copying or protection depends on the
   * delegate.
   */
  default Map<String, Boolean> getLaunchDarklyFeatureToggles() {
    return delegate().getLaunchDarklyFeatureToggles();
  }

  /**
   * @return the {@link PerformanceMonitors} which contains global and thread
   * specific {@link com.torneno.core.expr.portable.performance.PerformanceMonitor}s.
   */
  default PerformanceMonitors getPerformanceMonitors() {
    return delegate().getPerformanceMonitors();
  }

  default PluginsRegister getPluginsRegister() {
    return delegate().getPluginsRegister();
  }

  default PortableDateTimeFormatter getPortableDateTimeFormatter() {
    return delegate().getPortableDateTimeFormatter();
  }

  /**
   * @return the {@link PortableFunctionEvaluator} component.
   */
  default PortableFunctionEvaluator getPortableFunctionEvaluator() {
    return delegate().getPortableFunctionEvaluator();
  }

  /**
   * @return provides access to create and parse {@link PortableObjectReference}s.
   */
  default PortableLiteralObjectReferenceFactory getLiteralObjectReferenceFactory() {
    return delegate().getLiteralObjectReferenceFactory();
  }

  /**
   * @return provides access to storage types or resolution of {@link TypeReference}.
   */
  default PortableLiteralStorageTypeFactory getLiteralStorageTypeFactory() {
    return delegate().getLiteralStorageTypeFactory();
  }

  /**
   * @return the {@link SafeTracer} component.
   */
  default SafeTracer getTracer() {
    return delegate().getTracer();
  }

  /**
   * @return the {@link PreparedBundle} component.
   */
  default PreparedBundle getPreparedBundle() {
    return delegate().getPreparedBundle();
  }

  /**
   * @return the {@link ProductMetricsRecorder} component.
   */
  default ProductMetricsRecorder getProductMetricsRecorder() {
    return delegate().getProductMetricsRecorder();
  }

  /**
   * @return the {@link PortableRecordTypeFacade} component.
   */
  default PortableRecordTypeFacade getRecordTypeFacade() {
    return delegate().getRecordTypeFacade();
  }

  default ReevaluationMetrics getReevaluationMetrics() {
    return delegate().getReevaluationMetrics();
  }

  default ResourceBundle.Control getResourceBundleControl() {
    return delegate().getResourceBundleControl();
  }

  /**
   * @return the {@link RuleRepository} component.
   */
  default RuleRepository getRuleRepository() {
    return delegate().getRuleRepository();
  }

  /**
   * @return the {@link ServiceMatchGenerator} component.
   */
  default ServiceMatchGenerator getServiceMatchGenerator() {
    return delegate().getServiceMatchGenerator();
  }

  default SettingsProvider getSettingsProvider() {
    return delegate().getSettingsProvider();
  }

  default SolutionMetricsRecorder getSolutionMetricsRecorder() {
    return delegate().getSolutionMetricsRecorder();
  }

  /**
   * @return the {@link Thunk} component.
   */
  default Thunk getThunk() {
    return delegate().getThunk();
  }

  default UserUuidProvider getUserUuidProvider() {
    return delegate().getUserUuidProvider();
  }

  /**
   * @return the {@link Validation} component.
   */
  default Validation getValidation() {
    return delegate().getValidation();
  }

  /**
   * @return the {@link ClientContentEngine} component
   */
  default ClientContentEngine getClientContentEngine() {
    return delegate().getClientContentEngine();
  }

  /**
   * @return the {@link FileUploadClientErrorsProvider} component, if client errors for the
   * file upload are loaded, null otherwise.
   */
  default FileUploadClientErrorsProvider getFileUploadClientErrorsProvider() {
    // A null from the delegate is passed through as is, so callers must still handle null when
    // client errors are not loaded.
    return delegate().getFileUploadClientErrorsProvider();
  }

  /**
   * @return the {@link PortableOpaqueUrlBuilder} component.
   */
  default PortableOpaqueUrlBuilder getPortableOpaqueUrlBuilder() {
    return delegate().getPortableOpaqueUrlBuilder();
  }

  /**
   * @return the {@link PortableContentVersionService} component.
   */
  default PortableContentVersionService getPortableContentVersionService() {
    return delegate().getPortableContentVersionService();
  }

  /**
   * The delegate's answer is returned unchanged. An implementation that should permit or refuse
   * null ids differently from its delegate must override this method.
   */
  default boolean allowsNullEsIdsInStackEnrichment() {
    return delegate().allowsNullEsIdsInStackEnrichment();
  }

  default MemoryPressureComponentMonitor getHeapSpaceMonitor() {
    return delegate().getHeapSpaceMonitor();
  }

}
