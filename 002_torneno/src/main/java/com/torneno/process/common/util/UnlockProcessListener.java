/*
 * On logout, first checks that the user's context may reach the process configuration, then looks
 * up the process design service under that same context and releases the models locked under the
 * user's name. Login does nothing.
 */
package com.torneno.process.common.util;

import com.torneno.common.event.AbstractUserEventListener;
import com.torneno.common.event.UserEvent;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.services.ProcessKougarServiceConfig;
import com.torneno.suiteapi.common.ServiceLocator;

/**
 * Releases the process models a user holds locked for editing when the user logs out.
 */
public class UnlockProcessListener extends AbstractUserEventListener {
  @Override
  public void onLogin(UserEvent userEvent) {
  }

  @Override
  public void onLogout(UserEvent userEvent) {
    if (ProcessKougarServiceConfig.getConfig().canAccess(userEvent.getServiceContext())) {
      ExtendedProcessDesignService pds = (ExtendedProcessDesignService) ServiceLocator.getService(
          userEvent.getServiceContext(), ProcessKougarServiceConfig.PROCESS_DESIGN_SERVICE);
      // The lock owner is matched by the name in the service context of the user logging out.
      pds.unlockProcessModels(userEvent.getServiceContext().getName());
    }
  }
}
