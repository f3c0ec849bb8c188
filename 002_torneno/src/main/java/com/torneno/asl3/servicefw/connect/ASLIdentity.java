package com.torneno.asl3.servicefw.connect;

/**
 * The identity a service call is made under.
 */
public interface ASLIdentity {

  /**
   * The username of the identity.
   */
  String getIdentity();
}
