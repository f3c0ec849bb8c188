package com.torneno.record.service;

import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeStats;

public interface RecordTypeService {

  /**
   * @return the record type with the uuid, or null when there is none
   */
  RecordType get(String uuid);

  RecordTypeStats getRecordTypeStats();
}
