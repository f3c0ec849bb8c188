package com.torneno.common.lucene;

public final class LuceneConstants {

  /**
   * Token used to represent null values for Lucene fields
   */
  public static final String NULL_VALUE_TOKEN = "_null_";

  /**
   * Private constructor, so this constants holder is never instantiated.
   */
  private LuceneConstants() {
  }

}
