/*
 * Implements CallWebServiceHandler by holding a type service and a WebServiceInvokerFactory, both
 * passed to the constructor and kept in final fields.
 */
package com.torneno.ws;

import com.torneno.suiteapi.type.TypeService;

public class CallWebServiceHandlerImpl implements CallWebServiceHandler {
  private final TypeService typeService;
  private final CallWebServiceHandler.WebServiceInvokerFactory webServiceInvokerFactory;

  public CallWebServiceHandlerImpl(TypeService typeService, CallWebServiceHandler.WebServiceInvokerFactory webServiceInvokerFactory) {
    this.typeService = typeService;
    this.webServiceInvokerFactory = webServiceInvokerFactory;
  }
}
