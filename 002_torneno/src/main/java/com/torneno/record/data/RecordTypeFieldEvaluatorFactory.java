/*
 * A concrete class with no interface, keeping the ServiceContextProvider and TypeService its
 * constructor receives.
 */
package com.torneno.record.data;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;

/**
 * Makes the evaluators of the fields of record types.
 */
public class RecordTypeFieldEvaluatorFactory {

  private final ServiceContextProvider serviceContextProvider;
  private final TypeService typeService;

  public RecordTypeFieldEvaluatorFactory(ServiceContextProvider serviceContextProvider, TypeService typeService) {
    this.serviceContextProvider = serviceContextProvider;
    this.typeService = typeService;
  }
}
