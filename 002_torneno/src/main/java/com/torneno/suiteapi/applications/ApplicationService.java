package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * The applications of the system and the objects they hold.
 */
public interface ApplicationService {
  /**
   * A page of the applications, sorted by the column (a COLUMN_ code of Application) in the order
   * (a Constants.SORT_ORDER_ code); a batch size of -1 returns every application from the start
   * index.
   *
   * @param onlyPublished whether only the published applications are returned
   */
  ResultPage getApplicationsPaging(int startIndex, int batchSize, int sortColumn, int sortOrder, boolean onlyPublished);

  Application getApplicationByUuid(String uuid) throws ApplicationNotFoundException, PrivilegeException;
}
