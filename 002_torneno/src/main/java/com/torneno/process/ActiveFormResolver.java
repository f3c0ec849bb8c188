/*
 * An interface with no methods, nesting an implementation that keeps the
 * SiteLocaleSettingsProvider given to its constructor.
 */
package com.torneno.process;

import com.torneno.ap2.portal.SiteLocaleSettingsProvider;

public interface ActiveFormResolver {

  class ActiveFormResolverImpl implements ActiveFormResolver {
    private final SiteLocaleSettingsProvider siteLocaleSettingsProvider;

    public ActiveFormResolverImpl(SiteLocaleSettingsProvider siteLocaleSettingsProvider) {
      this.siteLocaleSettingsProvider = siteLocaleSettingsProvider;
    }
  }
}
