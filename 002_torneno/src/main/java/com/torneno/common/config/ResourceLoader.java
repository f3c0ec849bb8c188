package com.torneno.common.config;

import java.io.InputStream;

/**
 * Gives config objects access to their resources, by path relative to a base folder (a folder of
 * the file system, the web application, or a Spring resource location).
 */
public interface ResourceLoader {

  /**
   * Opens the resource, or returns null when it cannot be read.
   */
  InputStream accessResource(String path);

  /**
   * The base folder that resource patterns are matched in, ending with a separator.
   */
  String getBaseFolder();

  /**
   * The full location of a resource given by its relative path.
   */
  String getResource(String location);
}
