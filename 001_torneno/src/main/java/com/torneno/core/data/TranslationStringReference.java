/*
 * Holds the UUID of a translation string and converts it to and from a URL-encoded UTF-8 form
 * through the nested Encoder. asParameter gives the encoded UUID alone, while getStoredForm
 * prepends the translation-string prefix from LiteralObjectReference. decodeUuid reverses only the
 * encoding step, so any prefix must be removed before calling it. Equality, ordering and hashing
 * use the raw UUID.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.storage.StorageConversionException;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class TranslationStringReference implements Comparable<TranslationStringReference> {

  private final String translationStringUuid;

  public TranslationStringReference(String translationStringUuid) {
    this.translationStringUuid = translationStringUuid;
  }

  public String getTranslationStringUuid() {
    return translationStringUuid;
  }

  public String asParameter() {
    return Encoder.encodeUuid(translationStringUuid);
  }

  public static String getStoredForm(String translationStringUuid) {
    // For example, a UUID "a b" is stored as the prefix followed by "a+b", because URLEncoder
    // turns spaces into plus signs.
    return LiteralObjectReference.TRANSLATION_STRING_PREFIX + Encoder.encodeUuid(translationStringUuid);
  }

  @Override
  public int compareTo(final TranslationStringReference o) {
    return translationStringUuid.compareTo(o.translationStringUuid);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TranslationStringReference)) {
      return false;
    }
    final TranslationStringReference that = (TranslationStringReference) o;
    // Throws NullPointerException if this reference was built with a null UUID, as do compareTo
    // and encoding.
    return translationStringUuid.equals(that.translationStringUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(translationStringUuid);
  }

  @Override
  public String toString() {
    return "TranslationStringReference{" +
        "translationStringUuid=" + translationStringUuid +
        '}';
  }


  public static final class Encoder {

    public static String encodeUuid(String translationStringUuid) {
      return getEncodedUrl(translationStringUuid);
    }

    public static TranslationStringReference decodeUuid(String encodedUrl) {
      return new TranslationStringReference(decodeString(encodedUrl));
    }

    private static String getEncodedUrl(String uuid) {
      return encodeString(uuid);
    }

     private static String encodeString(String s) {
      try {
        // URLEncoder uses form encoding: a space becomes "+" and "/" becomes "%2F". A null UUID
        // throws NullPointerException.
        return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException e) {
        throw new StorageConversionException("Failed to encode translation string " + s + " in UTF-8");
      }
    }

    private static String decodeString(String s) {
      try {
        // Decoding turns "+" back into a space. A malformed percent sequence makes URLDecoder
        // throw IllegalArgumentException instead of the StorageConversionException below.
        return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
      } catch (UnsupportedEncodingException e) {
        throw new StorageConversionException("Failed to decode translation string " + s + ". UUID was not in UTF-8 encoding.");
      }
    }
  }
}
