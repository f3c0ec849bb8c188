package com.torneno.ws;

/**
 * Calls web services on behalf of the smart services.
 */
public interface CallWebServiceHandler {

  /**
   * Makes the invokers that send the web service requests.
   */
  interface WebServiceInvokerFactory {
  }
}
