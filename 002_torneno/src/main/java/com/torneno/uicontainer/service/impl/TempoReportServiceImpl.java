/*
 * Implements the tempo report service over the store of user interfaces, kept in a final field
 * from construction.
 */
package com.torneno.uicontainer.service.impl;

import com.torneno.uicontainer.service.TempoReportService;

public class TempoReportServiceImpl implements TempoReportService {
  private final UiContainerDao uiContainerDao;

  public TempoReportServiceImpl(UiContainerDao uiContainerDao) {
    this.uiContainerDao = uiContainerDao;
  }
}
