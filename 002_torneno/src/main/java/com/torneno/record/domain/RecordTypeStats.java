package com.torneno.record.domain;

/**
 * Figures about the record types of the system.
 */
public class RecordTypeStats {

  private final int recordTypeCount;

  public RecordTypeStats(int recordTypeCount) {
    this.recordTypeCount = recordTypeCount;
  }

  public int getRecordTypeCount() {
    return recordTypeCount;
  }
}
