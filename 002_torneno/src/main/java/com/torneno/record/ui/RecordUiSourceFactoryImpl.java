/*
 * Implements the record interface source factory by holding what it needs in final fields, each
 * set once by the constructor. These are the service context provider, the opaque url builder, the
 * type service and the detail view configuration provider. They also include two factories from
 * the record data package, one for bindings and one for related actions, and the record service.
 */
package com.torneno.record.ui;

import com.torneno.record.data.RecordBindingProviderFactory;
import com.torneno.record.data.RecordService;
import com.torneno.record.data.RelatedActionsProviderFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;

public class RecordUiSourceFactoryImpl implements RecordUiSourceFactory {
  private final ServiceContextProvider serviceContextProvider;
  private final OpaqueUrlBuilder opaqueUrlBuilder;
  private final TypeService typeService;
  private final DetailViewCfgProvider detailViewCfgProvider;
  private final RecordBindingProviderFactory recordBindingProviderFactory;
  private final RelatedActionsProviderFactory relatedActionsProviderFactory;
  private final RecordService recordService;

  /**
   * Takes seven collaborators and keeps each one exactly as given, with no checks on them.
   */
  public RecordUiSourceFactoryImpl(ServiceContextProvider serviceContextProvider, OpaqueUrlBuilder opaqueUrlBuilder, TypeService typeService, DetailViewCfgProvider detailViewCfgProvider, RecordBindingProviderFactory recordBindingProviderFactory, RelatedActionsProviderFactory relatedActionsProviderFactory, RecordService recordService) {
    this.serviceContextProvider = serviceContextProvider;
    this.opaqueUrlBuilder = opaqueUrlBuilder;
    this.typeService = typeService;
    this.detailViewCfgProvider = detailViewCfgProvider;
    this.recordBindingProviderFactory = recordBindingProviderFactory;
    this.relatedActionsProviderFactory = relatedActionsProviderFactory;
    this.recordService = recordService;
  }
}
