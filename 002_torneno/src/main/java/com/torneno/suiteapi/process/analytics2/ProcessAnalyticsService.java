package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * The process analytics engines' service: reports over the processes and tasks.
 */
public interface ProcessAnalyticsService {
  /**
   * The report held by the document with the id, with its definition, or null when there is none.
   *
   * @throws PrivilegeException when the caller may not see the report
   */
  ProcessReport getProcessReport(long reportId) throws PrivilegeException;
}
