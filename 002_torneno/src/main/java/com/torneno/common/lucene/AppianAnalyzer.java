/*
 * Serves one delegate for every field name: a ShinglesStandardAnalyzer built with false, wrapped
 * in a LoggingAnalyzerWrapper that logs to the indexing analysis logger.
 */
package com.torneno.common.lucene;


import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;

/**
 * Analyzer configured for Appian content indexing.
 */
public class AppianAnalyzer extends AnalyzerWrapper implements Cloneable {
  private final Analyzer delegate;

  public AppianAnalyzer() {
    this(new LoggingAnalyzerWrapper(new ShinglesStandardAnalyzer(false), Loggers.INDEXING_ANALYSIS_LOG));
  }

  private AppianAnalyzer(LoggingAnalyzerWrapper delegate) {
    // Reuses the delegate's reuse strategy, so token stream components are cached per field or
    // globally just as the delegate would.
    super(delegate.getReuseStrategy());

    this.delegate = delegate;
  }

  @Override
  protected Object clone() {
    // creates a new instance rather than calling super.clone()
    return new AppianAnalyzer();
  }

  @Override
  public String toString() {
    return "AppianAnalyzer@" + Integer.toHexString(hashCode()) + "[delegate=" + delegate + "]";
  }

  @Override
  protected Analyzer getWrappedAnalyzer(String fieldName) {
    return delegate;
  }

  @Override
  protected TokenStreamComponents wrapComponents(String fieldName, TokenStreamComponents components) {
    // Components pass through unchanged, so this wrapper adds no filters of its own.
    return components;
  }
}
