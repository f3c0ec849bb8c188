/*
 * Holds one locale and its enabled flag as a serializable bean with no checks. The empty
 * constructor leaves the locale null and the flag false until the setters run, and
 * SiteLocaleSettings keeps an array of these.
 */
package com.torneno.suiteapi.portal;

import java.io.Serializable;
import java.util.Locale;

/**
 * One locale of the site and whether users may choose it.
 */
public class LocaleSetting implements Serializable {
  private static final long serialVersionUID = 1L;

  private Locale locale;
  private boolean enabled;

  public LocaleSetting() {
  }

  public LocaleSetting(Locale locale, boolean enabled) {
    this.locale = locale;
    this.enabled = enabled;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
