package com.torneno.record.persistence;

import com.torneno.record.domain.RecordType;

import java.util.List;

/**
 * Where record types are kept.
 */
public interface RecordTypeDao {

  /**
   * @return the record type with the uuid, or null when there is none
   */
  RecordType get(String uuid);

  List<RecordType> getAll();
}
