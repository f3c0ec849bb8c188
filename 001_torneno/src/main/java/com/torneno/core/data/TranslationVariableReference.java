/*
 * Holds the UUID of a translation variable and converts it to and from a URL-encoded UTF-8 form
 * through the nested Encoder. asParameter yields the encoded UUID alone, and getStoredForm puts
 * the translation-variable prefix from LiteralObjectReference in front of it. decodeUuid only
 * undoes the encoding, so a stored form must have its prefix stripped first. Equality, ordering
 * and hashing compare the raw, unencoded UUID.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.storage.StorageConversionException;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class TranslationVariableReference implements Comparable<TranslationVariableReference> {

  private final String translationVariableUuid;

  public TranslationVariableReference(final String translationVariableUuid) {
    this.translationVariableUuid = translationVariableUuid;
  }

  public String getTranslationVariableUuid() {
    return translationVariableUuid;
  }

  public String asParameter() {
    return Encoder.encodeUuid(translationVariableUuid);
  }

  public static String getStoredForm(final String translationVariableUuid) {
    // For example, "x/y" is stored as the prefix followed by "x%2Fy", since the slash is
    // percent-encoded.
    return LiteralObjectReference.TRANSLATION_VARIABLE_PREFIX + Encoder.encodeUuid(translationVariableUuid);
  }

  @Override
  public int compareTo(final TranslationVariableReference o) {
    return translationVariableUuid.compareTo(o.translationVariableUuid);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TranslationVariableReference)) {
      return false;
    }
    final TranslationVariableReference that = (TranslationVariableReference) o;
    // A reference built with a null UUID makes this, compareTo and the encoder throw
    // NullPointerException.
    return translationVariableUuid.equals(that.translationVariableUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(translationVariableUuid);
  }

  @Override
  public String toString() {
    return "TranslationVariableReference{" +
        "translationVariableUuid=" + translationVariableUuid +
        '}';
  }

  /**
   * Stateless static helpers: encodeUuid passes through getEncodedUrl to encodeString. Any change
   * to the encoding rule belongs in encodeString and must be mirrored in decodeString, so that
   * decodeUuid(encodeUuid(x)) still returns a reference to x.
   */
  public static final class Encoder {

    /**
     * URL-encodes a given Uuid in UTF-8
     *
     * @param translationVariableUuid
     *          variable uuid
     * @return
     *          URL-encoded uuid
     */
    public static String encodeUuid(final String translationVariableUuid) {
      return getEncodedUrl(translationVariableUuid);
    }

    /**
     * Decodes the given URL-encoded Uuid into a reference
     *
     * @param encodedUrl
     *          URL-encoded uuid
     * @return
     *          translation variable reference
     */
    public static TranslationVariableReference decodeUuid(final String encodedUrl) {
      return new TranslationVariableReference(decodeString(encodedUrl));
    }

    private static String getEncodedUrl(final String uuid) {
      return encodeString(uuid);
    }

    private static String encodeString(final String s) {
      try {
        // Form encoding maps a space to "+" and keeps letters, digits and "-" unchanged, so a
        // plain hyphenated UUID encodes to itself.
        return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException e) {
        throw new StorageConversionException("Failed to encode translation variable " + s + " in UTF-8");
      }
    }

    private static String decodeString(final String s) {
      try {
        // A "+" decodes to a space, so a raw UUID containing "+" that was never encoded does not
        // survive decoding. Malformed percent escapes raise IllegalArgumentException from
        // URLDecoder rather than StorageConversionException.
        return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException e) {
        throw new StorageConversionException("Failed to decode translation variable " + s + ". UUID was not in UTF-8 encoding.");
      }
    }
  }
}
