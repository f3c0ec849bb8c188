package com.torneno.services;

/**
 * A service made for one caller: it is given the caller's service context before it is used.
 */
public interface ContextSensitiveService {
  void setServiceContext(ServiceContext serviceContext);
}
