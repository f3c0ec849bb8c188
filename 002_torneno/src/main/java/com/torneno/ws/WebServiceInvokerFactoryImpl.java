/*
 * Implements the nested WebServiceInvokerFactory interface, which declares no methods.
 */
package com.torneno.ws;

public class WebServiceInvokerFactoryImpl implements CallWebServiceHandler.WebServiceInvokerFactory {
}
