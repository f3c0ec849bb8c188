package com.torneno.ra.workpoller;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * The resource adapter the application server starts with its bootstrap context; it keeps the
 * server's WorkManager from that context for work submitted outside a request.
 */
public class UnattendedRequestPollerRa implements ResourceAdapter {
  private static volatile javax.resource.spi.work.WorkManager containerWorkManager;

  /**
   * The server's WorkManager, or null while the adapter is not started.
   */
  public static javax.resource.spi.work.WorkManager getContainerWorkManager() {
    return containerWorkManager;
  }

  @Override
  public void start(BootstrapContext ctx) {
    containerWorkManager = ctx.getWorkManager();
  }

  @Override
  public void stop() {
    containerWorkManager = null;
  }

  @Override
  public void endpointActivation(MessageEndpointFactory endpointFactory, ActivationSpec spec) throws ResourceException {
  }

  @Override
  public void endpointDeactivation(MessageEndpointFactory endpointFactory, ActivationSpec spec) {
  }

  @Override
  public XAResource[] getXAResources(ActivationSpec[] specs) {
    return null;
  }
}
