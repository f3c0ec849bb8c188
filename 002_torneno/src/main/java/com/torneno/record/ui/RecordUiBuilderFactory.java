/*
 * Declares the factory of record interface builders and nests its one implementation. That
 * implementation receives the record type and record services, the interface service, the source
 * factory, the opaque url builder and a service context provider through its constructor, and
 * keeps each in a final field.
 */
package com.torneno.record.ui;

import com.torneno.record.data.RecordService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.sail.UiService;
import com.torneno.services.spring.ServiceContextProvider;

/**
 * Makes the builders of record interfaces.
 */
public interface RecordUiBuilderFactory {

  /**
   * Being declared inside an interface, this class is implicitly public and static.
   */
  class RecordUiBuilderFactoryImpl implements RecordUiBuilderFactory {
    private final ServiceContextProvider serviceContextProvider;
    private final RecordTypeService recordTypeService;
    private final UiService uiService;
    private final RecordUiSourceFactory recordUiSourceFactory;
    private final RecordService recordService;
    private final OpaqueUrlBuilder opaqueUrlBuilder;

    public RecordUiBuilderFactoryImpl(ServiceContextProvider serviceContextProvider, RecordTypeService recordTypeService, UiService uiService, RecordUiSourceFactory recordUiSourceFactory, RecordService recordService, OpaqueUrlBuilder opaqueUrlBuilder) {
      this.serviceContextProvider = serviceContextProvider;
      this.recordTypeService = recordTypeService;
      this.uiService = uiService;
      this.recordUiSourceFactory = recordUiSourceFactory;
      this.recordService = recordService;
      this.opaqueUrlBuilder = opaqueUrlBuilder;
    }
  }
}
