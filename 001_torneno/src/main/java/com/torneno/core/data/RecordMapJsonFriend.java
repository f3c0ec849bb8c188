package com.torneno.core.data;

public final class RecordMapJsonFriend {
  private RecordMapJsonFriend() {}

  /**
   * Creates a RecordMap through the deprecated constructor, whose access is limited to the json classes.
   */
  public static RecordMap ofRecordMapFromJson(ImmutableDictionary visibleAttributes,
      ImmutableDictionary hiddenAttributes) {
    // The keys and values come from visibleAttributes, and hiddenAttributes must still hold a
    // record type reference.
    return new RecordMap(visibleAttributes, hiddenAttributes);
  }
}
