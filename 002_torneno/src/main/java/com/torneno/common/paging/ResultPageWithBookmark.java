/*
 * Result page that also carries an IdBookmark alongside its results and available-item count. The
 * no-argument constructor leaves the bookmark null until setBookmark is called.
 */
package com.torneno.common.paging;

import com.torneno.suiteapi.common.ResultPage;

public class ResultPageWithBookmark extends ResultPage {

  /**
   * Fixed serial version, so serialized pages stay readable while the class shape is unchanged.
   */
  private static final long serialVersionUID = 1L;

  private IdBookmark bookmark;

  public ResultPageWithBookmark() {}

  public ResultPageWithBookmark(Object[] results, int availableItems, IdBookmark bookmark) {
    setResults(results);
    setAvailableItems(availableItems);
    setBookmark(bookmark);
  }

  public IdBookmark getBookmark() {
    return bookmark;
  }

  public void setBookmark(IdBookmark bookmark) {
    this.bookmark = bookmark;
  }
}
