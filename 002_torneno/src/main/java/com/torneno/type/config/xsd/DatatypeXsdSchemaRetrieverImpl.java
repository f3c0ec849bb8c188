package com.torneno.type.config.xsd;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.ExtendedTypeService;

/**
 * Reads the XSD schemas of datatypes from the type service, as the user of the current service
 * context.
 */
public class DatatypeXsdSchemaRetrieverImpl implements DatatypeXsdSchemaRetriever {

  private final ExtendedTypeService extendedTypeService;
  private final ServiceContextProvider serviceContextProvider;

  public DatatypeXsdSchemaRetrieverImpl(ExtendedTypeService extendedTypeService, ServiceContextProvider serviceContextProvider) {
    this.extendedTypeService = extendedTypeService;
    this.serviceContextProvider = serviceContextProvider;
  }
}
