/*
 * Holds, in a final field, the system salt provider it is constructed with.
 */
package com.torneno.ag.security;

public class SaltCreator {
  private final SystemSaltProvider systemSaltProvider;

  public SaltCreator(SystemSaltProvider systemSaltProvider) {
    this.systemSaltProvider = systemSaltProvider;
  }
}
