package com.torneno.common.lucene;


import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;

/**
 * Analyzer configured for Appian search phrase queries (quoted sequences of words, e.g. "natural born citizen"). The analyzer is similar to
 * {@link AppianQueryAnalyzer} except inter-word shingles are always included in the token stream.
 */
public class AppianPhraseQueryAnalyzer extends AnalyzerWrapper implements Cloneable {
  private final Analyzer delegate;

  public AppianPhraseQueryAnalyzer() {
    // Differs from AppianAnalyzer only in the flag given to ShinglesStandardAnalyzer and in
    // logging to the query analysis log.
    this(new LoggingAnalyzerWrapper(new ShinglesStandardAnalyzer(true), Loggers.QUERY_ANLYSIS_LOG));
  }

  private AppianPhraseQueryAnalyzer(LoggingAnalyzerWrapper delegate) {
    // Takes the delegate's reuse strategy so components are cached by its rules.
    super(delegate.getReuseStrategy());

    this.delegate = delegate;
  }

  /**
   * The clone gets its own fresh delegate and shares no state with this one.
   */
  @Override
  protected Object clone() {
    // creates a new instance rather than calling super.clone()
    return new AppianPhraseQueryAnalyzer();
  }

  @Override
  public String toString() {
    return "AppianPhraseQueryAnalyzer@" + Integer.toHexString(hashCode()) + "[delegate=" + delegate + "]";
  }

  @Override
  protected Analyzer getWrappedAnalyzer(String fieldName) {
    return delegate;
  }

  /**
   * Components pass through unchanged, adding no filters.
   */
  @Override
  protected TokenStreamComponents wrapComponents(String fieldName, TokenStreamComponents components) {
    return components;
  }
}
