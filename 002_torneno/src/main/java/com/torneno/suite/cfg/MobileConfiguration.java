package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/**
 * The mobile settings of the installation, from the "conf.mobile" settings (custom.properties keys
 * prefixed "conf.mobile.", or system properties "apn.conf.mobile.KEY").
 */
public class MobileConfiguration extends AbstractConfiguration {

  public MobileConfiguration() {
    super("conf.mobile");
  }

  /** Whether actions may be started on mobile devices while offline. */
  public boolean isMobileOfflineEnabled() {
    return getBoolean("offline.enabled", false);
  }
}
