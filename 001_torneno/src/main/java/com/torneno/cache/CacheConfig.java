package com.torneno.cache;

/**
 * The settings of one cache: the key it is created under and the most objects it keeps (0 for no
 * limit).
 */
public class CacheConfig {
  private String key;
  private int maxObjects;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public int getMaxObjects() {
    return maxObjects;
  }

  public void setMaxObjects(int maxObjects) {
    this.maxObjects = maxObjects;
  }
}
