/*
 * Reads pass straight to the wrapped configuration, which is held rather than copied, so changes
 * made to it directly show through this view.
 */
package com.torneno.common.config;

import java.util.Iterator;

import org.apache.commons.configuration.Configuration;

/**
 * A view of a configuration that reads through to it and refuses every change.
 */
class ReadOnlyConfiguration extends org.apache.commons.configuration.AbstractConfiguration {
  private final Configuration delegate;

  ReadOnlyConfiguration(Configuration delegate) {
    this.delegate = delegate;
    setDelimiterParsingDisabled(true);
  }

  /**
   * The base class routes addProperty, setProperty and clearProperty to these methods, so each
   * change throws before the delegate is touched.
   */
  @Override
  protected void addPropertyDirect(String key, Object value) {
    throw new UnsupportedOperationException("The configuration is read-only: " + key);
  }

  @Override
  protected void clearPropertyDirect(String key) {
    throw new UnsupportedOperationException("The configuration is read-only: " + key);
  }

  @Override
  public boolean isEmpty() {
    return delegate.isEmpty();
  }

  @Override
  public boolean containsKey(String key) {
    return delegate.containsKey(key);
  }

  @Override
  public Object getProperty(String key) {
    return delegate.getProperty(key);
  }

  @Override
  public Iterator<String> getKeys() {
    return delegate.getKeys();
  }
}
