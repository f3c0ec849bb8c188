package com.torneno.type.config.xsd;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.ExtendedTypeService;

/**
 * Imports datatypes into the type service, as the user of the current service context.
 */
public class DatatypeImportFacade {

  private final ExtendedTypeService extendedTypeService;
  private final ServiceContextProvider serviceContextProvider;

  public DatatypeImportFacade(ExtendedTypeService extendedTypeService, ServiceContextProvider serviceContextProvider) {
    this.extendedTypeService = extendedTypeService;
    this.serviceContextProvider = serviceContextProvider;
  }
}
