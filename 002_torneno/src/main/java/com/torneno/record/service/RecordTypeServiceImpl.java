/*
 * Serves record type lookups from the dao: a lookup by uuid is passed straight through, and the
 * stats are built from the whole list the dao gives.
 */
package com.torneno.record.service;

import com.torneno.record.data.RecordTypeFieldEvaluatorFactory;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeStats;
import com.torneno.record.domain.RecordTypeValidator;
import com.torneno.record.persistence.RecordTypeDao;

/**
 * Reads record types from their dao.
 */
public class RecordTypeServiceImpl implements RecordTypeService {

  private final RecordTypeDao recordTypeDao;
  private final RecordTypeValidator recordTypeValidator;
  private final RecordTypeFieldEvaluatorFactory recordTypeFieldEvaluatorFactory;

  public RecordTypeServiceImpl(RecordTypeDao recordTypeDao, RecordTypeValidator recordTypeValidator,
      RecordTypeFieldEvaluatorFactory recordTypeFieldEvaluatorFactory) {
    this.recordTypeDao = recordTypeDao;
    this.recordTypeValidator = recordTypeValidator;
    this.recordTypeFieldEvaluatorFactory = recordTypeFieldEvaluatorFactory;
  }

  @Override
  public RecordType get(String uuid) {
    // Whatever the dao returns is returned, so null comes back when no record type has the uuid.
    return recordTypeDao.get(uuid);
  }

  @Override
  public RecordTypeStats getRecordTypeStats() {
    // The whole list is fetched just to take its size; an empty list gives a count of 0.
    return new RecordTypeStats(recordTypeDao.getAll().size());
  }
}
