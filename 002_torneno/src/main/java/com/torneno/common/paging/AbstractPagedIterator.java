package com.torneno.common.paging;

import com.google.common.collect.UnmodifiableIterator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Abstract Iterator class that manages paging by calling {@link #nextPage()} to get the next group of
 * items.
 */
public abstract class AbstractPagedIterator<E> extends UnmodifiableIterator<E> implements Iterator<E> {

  private boolean needToLoadNextPage = true;
  private List<E> currentPage;
  private int currentIdx;

  protected AbstractPagedIterator() {}

  /**
   * @return a List containing, at maximum, batchSize E's
   */
  protected abstract List<E> nextPage();

  @Override
  public final boolean hasNext() {
    // Pages are fetched lazily, on the first hasNext call and after the last item of a page has
    // been returned.
    if (needToLoadNextPage) {
      currentPage = nextPage();
      // A null page is treated as empty, which ends iteration.
      if (currentPage == null) {
        currentPage = Collections.emptyList();
      }
      currentIdx = 0;
      needToLoadNextPage = false;
    }

    // An empty page ends iteration for good, because the flag stays false and nextPage is not
    // called again.
    return (currentIdx < currentPage.size());
  }

  @Override
  public final E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    E next = currentPage.get(currentIdx);

    currentIdx++;
    // Set as soon as the last item is returned, so the next hasNext fetches a new page.
    if (currentIdx >= currentPage.size()) {
      needToLoadNextPage = true;
    }

    return next;
  }
}
