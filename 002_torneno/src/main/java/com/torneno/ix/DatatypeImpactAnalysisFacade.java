/*
 * Holds an extended type service and a service context provider, both given to the constructor and
 * kept in final fields that are never reassigned.
 */
package com.torneno.ix;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.ExtendedTypeService;

public class DatatypeImpactAnalysisFacade {
  private final ExtendedTypeService extendedTypeService;
  private final ServiceContextProvider serviceContextProvider;

  public DatatypeImpactAnalysisFacade(ExtendedTypeService extendedTypeService, ServiceContextProvider serviceContextProvider) {
    this.extendedTypeService = extendedTypeService;
    this.serviceContextProvider = serviceContextProvider;
  }
}
