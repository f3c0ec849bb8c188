package com.torneno.services.spring;

import com.torneno.services.ServiceContext;

/**
 * Gives the service context of the current request: the user on whose behalf services are called.
 */
public interface ServiceContextProvider {

  ServiceContext get();
}
