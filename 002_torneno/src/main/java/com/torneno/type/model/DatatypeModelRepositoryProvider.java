package com.torneno.type.model;

import com.torneno.services.ServiceContext;

/**
 * Gives the service context under which the models of datatypes are read.
 */
public interface DatatypeModelRepositoryProvider {

  ServiceContext getServiceContext();
}
