/*
 * Adapts a Spring ResourceLoader to the ResourceLoader interface, resolving every path from the
 * root by prefixing "/"; each method logs an IOException and returns null instead of throwing.
 */
package com.torneno.common.config;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class SpringResourceLoader implements ResourceLoader {
  private final static Logger LOG = Logger.getLogger(SpringResourceLoader.class);
  private final org.springframework.core.io.ResourceLoader resourceLoader;

  public SpringResourceLoader(org.springframework.core.io.ResourceLoader resourceLoader) {
    this.resourceLoader = resourceLoader;
  }

  public InputStream accessResource(String path) {
    try {
      return resourceLoader.getResource("/" + path).getInputStream();
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public String getBaseFolder() {
    try {
      // getFile throws for resources not backed by the file system, so this method returns null in
      // that case, as does getResource below.
      return resourceLoader.getResource("/").getFile().getAbsolutePath();
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }

  public String getResource(String location) {
    try {
      return resourceLoader.getResource("/" + location).getFile().getAbsolutePath();
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }
}
