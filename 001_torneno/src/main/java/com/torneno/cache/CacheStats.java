package com.torneno.cache;

/**
 * The statistics of a cache together with its name, as logged.
 */
public class CacheStats {
  private String name;
  private CacheStatistics cacheStatistics;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public CacheStatistics getCacheStatistics() {
    return cacheStatistics;
  }

  public void setCacheStatistics(CacheStatistics cacheStatistics) {
    this.cacheStatistics = cacheStatistics;
  }
}
