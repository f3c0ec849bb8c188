package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/**
 * The security settings the administrator sets, from the "conf.admin.security" bundle (or
 * custom.properties keys prefixed "conf.admin.security.").
 */
public class AdminSecurityConfiguration extends AbstractConfiguration {
  public AdminSecurityConfiguration() {
    super("conf.admin.security");
  }

  /**
   * How long a session may sit idle before it ends: SESSION_TIMEOUT minutes, 30 unless set.
   */
  public Integer getSessionTimeoutInMinutes() {
    return getInt("SESSION_TIMEOUT", 30);
  }
}
