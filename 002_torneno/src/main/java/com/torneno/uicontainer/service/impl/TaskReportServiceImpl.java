/*
 * Implements the task report service over the store of user interfaces, which the constructor
 * takes and keeps.
 */
package com.torneno.uicontainer.service.impl;

import com.torneno.uicontainer.service.TaskReportService;

public class TaskReportServiceImpl implements TaskReportService {
  private final UiContainerDao uiContainerDao;

  public TaskReportServiceImpl(UiContainerDao uiContainerDao) {
    this.uiContainerDao = uiContainerDao;
  }
}
