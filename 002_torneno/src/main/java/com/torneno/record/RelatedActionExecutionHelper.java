/*
 * Pairs the interface with a nested implementation that keeps the ServiceContextProvider it is
 * built with; RelatedActionsProviderConfiguredFactoryImpl takes this helper.
 */
package com.torneno.record;

import com.torneno.services.spring.ServiceContextProvider;

/**
 * Runs the related actions of records.
 */
public interface RelatedActionExecutionHelper {

  class RelatedActionExecutionHelperImpl implements RelatedActionExecutionHelper {
    private final ServiceContextProvider serviceContextProvider;

    public RelatedActionExecutionHelperImpl(ServiceContextProvider serviceContextProvider) {
      this.serviceContextProvider = serviceContextProvider;
    }
  }
}
