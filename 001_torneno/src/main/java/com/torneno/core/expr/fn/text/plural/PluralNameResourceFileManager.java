/*
 * Reads pluralizer resources from the classpath as UTF-8 text, either as a Properties table or as
 * a list of lines. A missing resource or an IOException is turned into an unchecked
 * PluralizerException carrying the filename or the cause.
 */
package com.torneno.core.expr.fn.text.plural;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Properties;
import java.util.stream.Collectors;

final class PluralNameResourceFileManager {
  static Properties readPropertiesOrFail(String filename) {
    // The try-with-resources closes the reader, and with it the resource stream, even when load
    // fails.
    try (BufferedReader buffer = readerOrFail(filename)) {
      Properties properties = new Properties();
      properties.load(buffer);
      return properties;
    } catch (IOException reading) {
      throw new PluralizerException(reading.getMessage(), reading);
    }
  }

  static Collection<String> readAllLinesOrFail(String filename) {
    try (BufferedReader buffer = readerOrFail(filename)) {
      // The lines are collected in full before the reader closes, because lines() is lazy and
      // cannot be read after close.
      return buffer.lines().collect(Collectors.toList());
    } catch (IOException reading) {
      throw new PluralizerException(reading.getMessage(), reading);
    }
  }

  private static BufferedReader readerOrFail(String filename) {
    InputStream stream = PluralNameResourceFileManager.class.getResourceAsStream(filename);

    if (null == stream) {
      throw new PluralizerException("Unable to find \"" + filename + "\".");
    }

    // Read as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream) assumes.
    return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
  }

  /**
   * Throws so that the class cannot be instantiated, even by reflection.
   */
  private PluralNameResourceFileManager() {
    throw new UnsupportedOperationException();
  }
}
