package com.torneno.common.lucene;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * Holds a query with its paging settings. The query is never null, and a null sort means score
 * order.
 */
public class LuceneQueryData {
  private final Query query;
  private final Sort sort;

  /**
   * The zero-based index of the first results of {@link #query} to return.
   */
  private final int startIndex;

  /**
   * The number of records to return, or {@code -1} to indicate that as many results should be returned as possible.
   */
  private final int batchSize;

  public LuceneQueryData(Query query, Sort sort, int startIndex, int batchSize) {
    super();
    this.query = Preconditions.checkNotNull(query);
    this.sort = sort;
    this.startIndex = startIndex;
    this.batchSize = batchSize;
  }

  public Query getQuery() {
    return query;
  }

  public Sort getSort() {
    return sort;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  /**
   * Convenience method for determining the value for {@code topDocs} methods (e.g. {@code IndexSearcher#search(Query, int, Sort)}) when paging results.
   * 
   * @return {@code batchSize == -1 ? Integer.MAX_VALUE : startIndex + batchSize}
   */
  public int getIndexSearcherTopDocsArgValue() {
    // Lucene must collect every hit up to the end of the page. Example: startIndex 20 and
    // batchSize 10 give 30, and the first 20 are skipped later.
    return batchSize == -1 ? Integer.MAX_VALUE : startIndex + batchSize;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("query", query)
        .add("sort", sort)
        .add("startIndex", startIndex)
        .add("batchSize", batchSize)
        .toString();
  }
}
