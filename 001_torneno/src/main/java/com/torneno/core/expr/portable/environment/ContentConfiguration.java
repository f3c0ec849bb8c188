package com.torneno.core.expr.portable.environment;

/**
 * Settings of document content.
 */
public interface ContentConfiguration {
  /**
   * @return whether documents may still be linked through the older, insecure endpoint
   */
  boolean isDocInsecureEndpointEnabled();
}
