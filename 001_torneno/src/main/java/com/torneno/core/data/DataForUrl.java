package com.torneno.core.data;

/**
 * What building a url stub for a page container needs: how many pages it has and its url.
 */
public class DataForUrl {
  private final int pageCount;
  private final String url;

  public DataForUrl(int pageCount, String url) {
    this.pageCount = pageCount;
    this.url = url;
  }

  public int getPageCount() {
    return pageCount;
  }

  public String getUrl() {
    return url;
  }
}
