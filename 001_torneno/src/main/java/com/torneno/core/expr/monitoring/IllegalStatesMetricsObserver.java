package com.torneno.core.expr.monitoring;

import com.torneno.core.evaluationstatus.EvaluationTimeoutStatus;

/**
 * The primary APIs called when logging illegal states.
 * The APIs take in an "Enum" to define the metric parameters.
 * "observe" methods take varargs values to provide additional details to help categorize messages.
 */
public interface IllegalStatesMetricsObserver {
  
  /**
   * Chooses which stack traces an observation should include. Implementations read the two flags,
   * not the constant itself.
   */
  enum StackTraces {
    SAIL(true, false), 
    JAVA(false, true), 
    BOTH(true, true), 
    NONE(false, false);
    
    /**
     * Both flags are set only in the constructor, so each constant's combination is fixed.
     */
    private boolean logSAILStack, logJavaStack;
    
    private StackTraces(boolean logSAILStack, boolean logJavaStack) {
      this.logSAILStack = logSAILStack;
      this.logJavaStack = logJavaStack;
    }

    public boolean includeSailStackTrace() {
      return logSAILStack;
    }
    
    public boolean includeJavaStackTrace() {
      return logJavaStack;
    }
  }
  
  /**
   * Every overload defaults to a no-op returning this, so calls can be chained. An implementation
   * that leaves an overload unoverridden records nothing for callers of that overload.
   */
  default IllegalStatesMetricsObserver observe(IllegalStateMetric illegalStateMetric, CallSiteInfo callSiteInfo, StackTraces includedStackTraces, String... moreDetails) {
    return this;
  }
  
  default IllegalStatesMetricsObserver observe(IllegalStateMetric illegalStateMetric, StackTraces includedStackTraces, String... moreDetails) {
    return this;
  }
  
  default IllegalStatesMetricsObserver observe(IllegalStateMetric illegalStateMetric, CallSiteInfo callSiteInfo, String... moreDetails) {
    return this;
  }

  /**
   * Takes the Throwable directly, so its stack can be reported without a StackTraces choice.
   */
  default IllegalStatesMetricsObserver observe(IllegalStateMetric illegalStateMetric, CallSiteInfo callSiteInfo, Throwable throwable, String ...moreDetails) {
    return this;
  }
  
  default IllegalStatesMetricsObserver observe(IllegalStateMetric illegalStateMetric, String... details) {
    return this;
  }

  default IllegalStatesMetricsObserver observe(IllegalStateMetric illegalStateMetric, Throwable throwable, String ...moreDetails) {
    return this;
  }
  
  /**
   * Takes a stack trace already captured by the caller, e.g. from StackFramesForLoggingService,
   * instead of a Throwable.
   */
  default IllegalStatesMetricsObserver observe(IllegalStateMetric illegalStateMetric, StackTraceElement[] stackTrace, String ...moreDetails) {
    return this;
  }
  
  /**
   * Logs information about interactive or noninteractive evaluation timeouts. The default implementation is a no-op.
   * 
   * @param evaluationTimeoutStatus the timeout status of the evaluation
   * @param isInteractiveEvaluation
   * @param evaluationId
   * @param callSiteInfo
   * @param firstObservation
   */
  default IllegalStatesMetricsObserver logEvaluationTimeout(
      EvaluationTimeoutStatus evaluationTimeoutStatus, 
      boolean isInteractiveEvaluation, 
      String evaluationId, 
      CallSiteInfo callSiteInfo, 
      boolean firstObservation
  ) {
    return this;
  }
  
}
