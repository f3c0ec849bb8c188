package com.torneno.common.lucene;

import org.apache.log4j.Logger;

/**
 * Logger names are fixed strings, so log configuration refers to them directly.
 */
public interface Loggers {
  /** Appian-created logger used to log the result of analyzing token streams for indexing. */
  public static final Logger INDEXING_ANALYSIS_LOG = Logger.getLogger("appian.search.analysis.indexing");

  /** Appian-created logger used to log the result of analyzing token strings from queries. */
  public static final Logger QUERY_ANLYSIS_LOG = Logger.getLogger("appian.search.analysis.query");

  /** Appian-created logger used to log all Lucene queries. */
  public static final Logger QUERY_LOG = Logger.getLogger("appian.search.query");
}
