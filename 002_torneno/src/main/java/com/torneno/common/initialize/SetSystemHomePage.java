/*
 * Sets the global home page to a fixed applications path during the prepare phase, using the
 * administrator service context. Any failure is logged and not rethrown, so prepare does not stop
 * there.
 */
package com.torneno.common.initialize;

import com.torneno.common.config.ConfigObject;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.GroupService;

import org.apache.log4j.Logger;

/**
 * Helper class for setting the global home page.
 */
public class SetSystemHomePage extends ConfigObject {
  private static final Logger LOG = Logger.getLogger(SetSystemHomePage.class);

  @Override
  public void prepare() throws Exception {
    ServiceContext sc = ServiceLocator.getAdministratorServiceContext();
    GroupService gs = ServiceLocator.getGroupService(sc);

    try {
      gs.setGlobalHomePage("/applications/showApplications.do");
    } catch (Exception ex) {
      LOG.error(ex, ex);
    }
  }
}
