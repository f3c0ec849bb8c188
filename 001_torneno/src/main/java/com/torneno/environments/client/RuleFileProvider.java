package com.torneno.environments.client;

import com.google.j2objc.annotations.ObjectiveCName;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides contents of a file
 */
public interface RuleFileProvider {

  /**
   * @param fileName The path to the resource without a leading slash (e.g. com/torneno/Expr.xml)
   * @return An encoded UTF-8 InputStream of file given file name
   */
  @ObjectiveCName("inputStreamForFileName:")
  InputStream getInputStream(String fileName) throws IOException;

  /**
   * Get complete list of file names that can be opened with the reader
   *
   * @return The file names which can produce InputStream's with this Reader
   */
  @ObjectiveCName("availableFiles")
  String[] getAvailableFiles();
}
