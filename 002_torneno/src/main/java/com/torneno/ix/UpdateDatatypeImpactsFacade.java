/*
 * Holds a service context provider, given to the constructor and kept in a final field.
 */
package com.torneno.ix;

import com.torneno.services.spring.ServiceContextProvider;

public class UpdateDatatypeImpactsFacade {
  private final ServiceContextProvider serviceContextProvider;

  public UpdateDatatypeImpactsFacade(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
  }
}
