package com.torneno.common.collect;

import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * An abstract base class to assist in creating page iterators.
 *
 * @param <T> -
 *            The element type in each page
 */
public abstract class AbstractPageIterator<T> implements PageIterator<T> {
  private final SortInfo sortParams;
  private final int batchSize;
  private PagingInfo nextPagingParams;
  /**
   * A null value means the current page has not been fetched yet. hasNext fetches once and caches
   * the result, so repeated hasNext calls do not query again.
   */
  private Boolean hasNextPage = null;
  private List<T> nextPage = null;

  public AbstractPageIterator(SortInfo sortParams, int batchSize) {
    this.sortParams = sortParams;
    this.batchSize = batchSize;
    this.nextPagingParams = new PagingInfo(0, batchSize, sortParams);
  }

  @Override
  public boolean hasNext() {
    if (hasNextPage == null) {
      nextPage = getPage(nextPagingParams);
      // An empty page ends the iteration. getPage must not return null, or this line throws
      // NullPointerException.
      hasNextPage = !nextPage.isEmpty();
    }
    return hasNextPage;
  }

  @Override
  public List<T> next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // The finally block runs after the cached page is chosen as the return value, so the caller
    // gets the current page while the state moves on. For example, with batchSize 50 the start
    // indexes are 0, 50, 100.
    try {
      return nextPage;
    } finally {
      // Prepare for the next page request
      nextPagingParams = new PagingInfo(nextPagingParams.getStartIndex() + batchSize, batchSize, sortParams);
      // Resetting both fields makes the next hasNext call fetch the following page.
      hasNextPage = null;
      nextPage = null;
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * Gets a page of records. This method should only return no records in the case where there are no more records.
   *
   * @param pagingParams the paging parameters of the requested page
   * @return the page of records
   */
  protected abstract List<T> getPage(PagingInfo pagingParams);

  @Override
  public String toString() {
    return "[nextPagingParams=" + nextPagingParams + "]";
  }
}
