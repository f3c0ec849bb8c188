/*
 * Declares an empty interface with an empty nested implementation class.
 */
package com.torneno.ap2.portal;

public interface SiteLocaleSettingsProvider {

  class SiteLocaleSettingsProviderImpl implements SiteLocaleSettingsProvider {
  }
}
