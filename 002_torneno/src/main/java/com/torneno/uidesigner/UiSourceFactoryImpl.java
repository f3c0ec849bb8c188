/*
 * Holds the seven services an interface source factory is built from, covering process design,
 * service contexts, opaque URLs, related actions, password checks, records and interfaces, each
 * fixed in a final field at construction.
 */
package com.torneno.uidesigner;

import com.torneno.record.RelatedActionExecutionHelper;
import com.torneno.record.data.RecordService;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.sail.UiService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.process.ProcessDesignService;

public class UiSourceFactoryImpl implements UiSourceFactory {
  private final ProcessDesignService processDesignService;
  private final ServiceContextProvider svcCtxProvider;
  private final OpaqueUrlBuilder opaqueUrlBuilder;
  private final RelatedActionExecutionHelper relatedActionExecutionHelper;
  private final PasswordVerifier passwordVerifier;
  private final RecordService recordService;
  private final UiService uiService;

  /**
   * Process design, service context provider, interface service and related action helper match
   * arguments of ActionRequestFactoryImpl, which in turn takes a UiSourceFactory, so this factory
   * has to be built before that one.
   */
  public UiSourceFactoryImpl(ProcessDesignService processDesignService, ServiceContextProvider svcCtxProvider, OpaqueUrlBuilder opaqueUrlBuilder, RelatedActionExecutionHelper relatedActionExecutionHelper, PasswordVerifier passwordVerifier, RecordService recordService, UiService uiService) {
    this.processDesignService = processDesignService;
    this.svcCtxProvider = svcCtxProvider;
    this.opaqueUrlBuilder = opaqueUrlBuilder;
    this.relatedActionExecutionHelper = relatedActionExecutionHelper;
    this.passwordVerifier = passwordVerifier;
    this.recordService = recordService;
    this.uiService = uiService;
  }
}
