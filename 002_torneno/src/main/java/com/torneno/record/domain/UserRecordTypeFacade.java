package com.torneno.record.domain;

import com.torneno.record.service.RecordTypeService;

/**
 * The record types as the users of the system see them.
 */
public class UserRecordTypeFacade {

  private final RecordTypeService recordTypeService;

  public UserRecordTypeFacade(RecordTypeService recordTypeService) {
    this.recordTypeService = recordTypeService;
  }
}
