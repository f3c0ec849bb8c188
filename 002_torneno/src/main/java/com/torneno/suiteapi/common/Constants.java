package com.torneno.suiteapi.common;

/**
 * Codes shared by the paging methods of the services: the order results are sorted in.
 */
public final class Constants {
  public static final int SORT_ORDER_ASCENDING = 0;
  public static final int SORT_ORDER_DESCENDING = 1;

  private Constants() {
  }
}
