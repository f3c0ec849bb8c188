package com.torneno.process;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers over the process design service.
 */
public final class ProcessUtils {
  private ProcessUtils() {
  }

  /**
   * The ids of the process models of the uuids, in the same order, as the context may see them;
   * null where no model it may see has the uuid.
   */
  public static List<Long> findAvailableProcessModelIds(List<String> processModelUuids, ServiceContext sc) {
    try {
      return Arrays.asList(ServiceLocator.getProcessDesignService(sc)
          .getProcessModelIdsByUuids(processModelUuids.toArray(new String[processModelUuids.size()])));
    } catch (PrivilegeException e) {
      return Arrays.asList(new Long[processModelUuids.size()]);
    }
  }
}
