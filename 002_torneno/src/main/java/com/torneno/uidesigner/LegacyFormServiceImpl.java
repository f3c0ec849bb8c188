/*
 * Implements the legacy form service over four services, type, service context, process design and
 * portal notification, each fixed in a final field at construction.
 */
package com.torneno.uidesigner;

import com.torneno.forms.LegacyFormService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;

public class LegacyFormServiceImpl implements LegacyFormService {
  private final TypeService typeService;
  private final ServiceContextProvider svcCtxProvider;
  private final ProcessDesignService processDesignService;
  private final PortalNotificationService portalNotificationService;

  /**
   * The same four kinds of service are also passed to ActionRequestFactoryImpl beside an instance
   * of this interface, so both can share instances when built from the same ones.
   */
  public LegacyFormServiceImpl(TypeService typeService, ServiceContextProvider svcCtxProvider, ProcessDesignService processDesignService, PortalNotificationService portalNotificationService) {
    this.typeService = typeService;
    this.svcCtxProvider = svcCtxProvider;
    this.processDesignService = processDesignService;
    this.portalNotificationService = portalNotificationService;
  }
}
