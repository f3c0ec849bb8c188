package com.torneno.suiteapi.common;

import java.io.Serializable;

/**
 * The security of an object: the roles users and groups hold on it.
 */
public class Security implements Serializable {

  private static final long serialVersionUID = 1L;

  private RoleMap nativeRoleMap;

  /**
   * The roles held on the object itself.
   */
  public RoleMap getNative() { return nativeRoleMap; }
  public void setNative(RoleMap nativeRoleMap) { this.nativeRoleMap = nativeRoleMap; }
}
