/*
 * Groups the expression engine's eight monitoring collaborators (metrics observers, the evaluation
 * timeout monitor and the stack frame service) into one object that is handed around instead of
 * each piece. The constructor stores each reference in a final field, so the set is fixed for the
 * object's lifetime, and each getter returns its field unchanged. A static helper turns a start
 * stamp taken with System.nanoTime into elapsed seconds for timing code.
 */
package com.torneno.core.expr.monitoring;

/**
 * Contains observers/monitors for messages emitted from the expression engine.
 */
public class ExpressionsMonitor {

  private final KeyInternMetricsObserver keyInternMetricsObserver;
  private final EvaluationMetricsObserver evaluationMetricsObserver;
  private final IllegalStatesMetricsObserver illegalStatesMetricsObserver;
  private final BindingsSerializationMetricsObserver bindingsSerializationMetricsObserver;
  private final LiteralObjectReferenceMetricsObserver literalObjectReferenceMetricsObserver;
  private final EvaluationTimeoutMonitor evaluationTimeoutMonitor;
  private final DiscoveryMetricsObserver discoveryMetricsObserver;
  private final StackFramesForLoggingService stackFramesForLoggingService;

  /**
   * Stores the arguments as given, with no checks, so any null passed here comes back later from
   * the matching getter.
   */
  public ExpressionsMonitor(
      KeyInternMetricsObserver keyInternMetricsObserver, 
      EvaluationMetricsObserver evaluationMetricsObserver,
      IllegalStatesMetricsObserver illegalStatesMetricsObserver,
      BindingsSerializationMetricsObserver bindingsSerializationMetricsObserver,
      LiteralObjectReferenceMetricsObserver literalObjectReferenceMetricsObserver,
      EvaluationTimeoutMonitor evaluationTimeoutMonitor,
      DiscoveryMetricsObserver discoveryMetricsObserver,
      StackFramesForLoggingService stackFramesForLoggingService) {
    super();
    this.keyInternMetricsObserver = keyInternMetricsObserver;
    this.evaluationMetricsObserver = evaluationMetricsObserver;
    this.illegalStatesMetricsObserver = illegalStatesMetricsObserver;
    this.bindingsSerializationMetricsObserver = bindingsSerializationMetricsObserver;
    this.literalObjectReferenceMetricsObserver = literalObjectReferenceMetricsObserver;
    this.evaluationTimeoutMonitor = evaluationTimeoutMonitor;
    this.discoveryMetricsObserver = discoveryMetricsObserver;
    this.stackFramesForLoggingService = stackFramesForLoggingService;
  }
  
  public KeyInternMetricsObserver getKeyInternMetricsObserver() {
    return keyInternMetricsObserver;
  }

  public EvaluationMetricsObserver getEvaluationMetricsObserver() {
    return evaluationMetricsObserver;
  }

  public IllegalStatesMetricsObserver getIllegalStatesMetricsObserver() {
    return illegalStatesMetricsObserver;
  }

  public BindingsSerializationMetricsObserver getBindingsSerializationMetricsObserver() {
    return bindingsSerializationMetricsObserver;
  }

  public LiteralObjectReferenceMetricsObserver getLiteralObjectReferenceMetricsObserver() {
    return literalObjectReferenceMetricsObserver;
  }

  public EvaluationTimeoutMonitor getEvaluationTimeoutMonitor() {
    return evaluationTimeoutMonitor;
  }

  public DiscoveryMetricsObserver getDiscoveryMetricsObserver() {
    return discoveryMetricsObserver;
  }

  public StackFramesForLoggingService getStackFramesForLoggingService() {
    return stackFramesForLoggingService;
  }

  /**
   * The start value must come from System.nanoTime in the same JVM, because nanoTime values are
   * only meaningful as differences. For example, a start taken 2,500,000,000 ns earlier gives 2.5
   * seconds.
   */
  public static double elapsedInSecondsSinceNanoStart(long nanoStartTime) {
    // 1,000,000,000 is computed in int arithmetic and fits below Integer.MAX_VALUE, then widens to
    // long.
    long nanosecondScale = 1000 * 1000 * 1000;
    // The cast forces floating-point division, so fractions of a second are kept instead of being
    // truncated to whole seconds.
    return (System.nanoTime() - nanoStartTime) / (double) nanosecondScale;
  }

}
