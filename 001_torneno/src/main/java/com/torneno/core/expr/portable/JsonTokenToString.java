package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.storage.StorageString;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * Writes one token of a JsonTokenList back as JSON text: a string token quoted and escaped, a
 * keyword or number as it reads.
 */
public final class JsonTokenToString {

  private JsonTokenToString() {
  }

  public static String jsonTokenToString(Object token) {
    if (token instanceof String) {
      StringWriter writer = new StringWriter();
      try {
        StorageString.toJsonWriter(writer, (String) token);
      } catch (IOException e) {
        // A StringWriter does not fail.
        throw new UncheckedIOException(e);
      }
      return writer.toString();
    }
    return String.valueOf(token);
  }
}
