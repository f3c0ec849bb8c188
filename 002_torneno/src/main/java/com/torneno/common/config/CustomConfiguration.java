/*
 * Reads a properties file in which a key is first looked up with the bundle name as a prefix,
 * falling back to the bare key.
 */
package com.torneno.common.config;

import java.util.Iterator;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class CustomConfiguration extends PropertiesConfiguration {

  private final String resourceBundleName;

  public CustomConfiguration(String resourceBundleName) throws ConfigurationException {
    // With no file given, the custom properties file on this path is loaded.
    this("/appian-custom.properties", resourceBundleName);
  }

  public CustomConfiguration(String customPropertiesName, String resourceBundleName) throws ConfigurationException {
    super(customPropertiesName);
    this.resourceBundleName = resourceBundleName;
  }

  @Override
  public boolean containsKey(String key) {
    // True when either the prefixed or the bare key is present.
    boolean parent = super.containsKey(resourceBundleName + "." + key);
    if (!parent) {
      return super.containsKey(key);
    }
    return parent;
  }

  @Override
  public Object getProperty(String key) {
    // With bundle "x" and key "title", "x.title" is read first, and "title" only if that is null.
    Object o = super.getProperty(resourceBundleName + "." + key);
    if (o == null) {
      return super.getProperty(key);
    }
    return o;
  }

  @Override
  public Iterator getKeys() {
    //returns the keys as stored, without resolving the resource bundle prefix
    return super.getKeys();
  }


}
