package com.torneno.common.paging;

import java.io.Serializable;

/**
 * Where a page of results ended: the id of its last item, from which the next page continues.
 */
public class IdBookmark implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Long lastId;

  public IdBookmark(Long lastId) {
    this.lastId = lastId;
  }

  public Long getLastId() {
    return lastId;
  }

  @Override
  public String toString() {
    return "IdBookmark[lastId=" + lastId + "]";
  }
}
