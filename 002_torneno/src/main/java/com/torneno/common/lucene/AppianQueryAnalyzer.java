package com.torneno.common.lucene;


import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Analyzer configured for Appian search default queries. The analyzer is similar to {@link AppianPhraseQueryAnalyzer} except inter-word shingles are
 * not added to the token stream.
 */
public class AppianQueryAnalyzer extends AnalyzerWrapper implements Cloneable {
  private final Analyzer delegate;

  public AppianQueryAnalyzer() {
    // A plain StandardAnalyzer, so no shingles are produced. Results are logged to the query
    // analysis log.
    this(new LoggingAnalyzerWrapper(new StandardAnalyzer(), Loggers.QUERY_ANLYSIS_LOG));
  }

  /**
   * Unlike the other two analyzers, this constructor accepts any Analyzer.
   */
  private AppianQueryAnalyzer(Analyzer delegate) {
    super(delegate.getReuseStrategy());

    this.delegate = delegate;
  }

  /**
   * The clone gets its own fresh delegate and shares no state.
   */
  @Override
  protected Object clone() {
    // creates a new instance rather than calling super.clone()
    return new AppianQueryAnalyzer();
  }

  @Override
  public String toString() {
    return "AppianQueryAnalyzer@" + Integer.toHexString(hashCode()) + "[delegate=" + delegate + "]";
  }

  @Override
  protected Analyzer getWrappedAnalyzer(String fieldName) {
    return delegate;
  }

  @Override
  protected TokenStreamComponents wrapComponents(String fieldName, TokenStreamComponents components) {
    // Components pass through unchanged.
    return components;
  }
}
