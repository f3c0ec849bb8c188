package com.torneno.type.config.xsd;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.ExtendedTypeService;

/**
 * Previews and imports the datatypes of XSD documents into the type service.
 */
public class XsdPreviewAndImporterProvider {

  private final ExtendedTypeService extendedTypeService;
  private final ServiceContextProvider serviceContextProvider;

  public XsdPreviewAndImporterProvider(ExtendedTypeService extendedTypeService, ServiceContextProvider serviceContextProvider) {
    this.extendedTypeService = extendedTypeService;
    this.serviceContextProvider = serviceContextProvider;
  }
}
