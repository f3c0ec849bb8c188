/*
 * Holds eleven collaborating services, each set once by the constructor into a final field and
 * never replaced afterwards.
 */
package com.torneno.uidesigner;

import com.torneno.ag.ExtendedUserService;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.forms.LegacyFormService;
import com.torneno.process.ActiveFormResolver;
import com.torneno.record.RelatedActionExecutionHelper;
import com.torneno.sail.UiService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.portal.PortalNotificationService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;

public class ActionRequestFactoryImpl implements ActionRequestFactory {
  private final TypeService typeService;
  private final PortalNotificationService portalNotificationService;
  private final LegacyServiceProvider legacyServiceProvider;
  private final UiService uiService;
  /**
   * LegacyFormServiceImpl in this package implements LegacyFormService and itself needs the type,
   * service context, process design and portal notification services, the same kinds passed here,
   * so both objects share instances when built from the same ones.
   */
  private final LegacyFormService legacyFormService;
  private final ServiceContextProvider svcCtxProvider;
  private final ProcessDesignService processDesignService;
  private final ActiveFormResolver activeFormResolver;
  private final RelatedActionExecutionHelper relatedActionExecutionHelper;
  private final ExtendedUserService extendedUserService;
  /**
   * UiSourceFactoryImpl is built from several of the same services (process design, service
   * context provider, interface service and related action helper), and an instance of it must
   * exist before this factory can be constructed.
   */
  private final UiSourceFactory uiSourceFactory;

  /**
   * The arguments are stored as given, with no null checks.
   */
  public ActionRequestFactoryImpl(TypeService typeService, PortalNotificationService portalNotificationService, LegacyServiceProvider legacyServiceProvider, UiService uiService, LegacyFormService legacyFormService, ServiceContextProvider svcCtxProvider, ProcessDesignService processDesignService, ActiveFormResolver activeFormResolver, RelatedActionExecutionHelper relatedActionExecutionHelper, ExtendedUserService extendedUserService, UiSourceFactory uiSourceFactory) {
    this.typeService = typeService;
    this.portalNotificationService = portalNotificationService;
    this.legacyServiceProvider = legacyServiceProvider;
    this.uiService = uiService;
    this.legacyFormService = legacyFormService;
    this.svcCtxProvider = svcCtxProvider;
    this.processDesignService = processDesignService;
    this.activeFormResolver = activeFormResolver;
    this.relatedActionExecutionHelper = relatedActionExecutionHelper;
    this.extendedUserService = extendedUserService;
    this.uiSourceFactory = uiSourceFactory;
  }
}
