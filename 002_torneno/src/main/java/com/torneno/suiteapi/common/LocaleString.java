package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A text that may have one wording per locale. Without locales it is a single plain text, the same
 * in every locale (not sensitive to locale).
 *
 * The encoded form of a plain text is the text itself. The encoded form of a text with locales is,
 * for each locale in order, the language delimiter (U+001E), the locale key (Locale.toString(), or
 * the default-locale key U+001D for text of no recognized locale), the unit separator (U+001F) and
 * the text.
 */
public class LocaleString implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private static final char LANGUAGE_DELIMITER = '\u001E';
  private static final char TEXT_DELIMITER = '\u001F';
  private static final String DEFAULT_LOCALE_KEY = String.valueOf('\u001D');

  private String plainText;
  private LinkedHashMap<String, String> textByLocaleKey = new LinkedHashMap<String, String>();

  public LocaleString() {
  }

  /**
   * Decodes an encoded LocaleString; a string that does not start with the language delimiter is
   * a plain text.
   */
  public LocaleString(String encoded) {
    if (encoded == null || encoded.isEmpty() || encoded.charAt(0) != LANGUAGE_DELIMITER) {
      this.plainText = encoded;
      return;
    }
    for (String entry : encoded.substring(1).split(String.valueOf(LANGUAGE_DELIMITER), -1)) {
      int split = entry.indexOf(TEXT_DELIMITER);
      if (split < 0) {
        textByLocaleKey.put(entry, "");
      } else {
        textByLocaleKey.put(entry.substring(0, split), entry.substring(split + 1));
      }
    }
  }

  /**
   * True when the text has a wording per locale rather than one plain text.
   */
  public boolean isSensitiveToLocale() {
    return !textByLocaleKey.isEmpty();
  }

  /**
   * Makes this a plain text, dropping any wording per locale.
   */
  public void put(String text) {
    textByLocaleKey.clear();
    this.plainText = text;
  }

  public void put(Locale locale, String text) {
    put(locale.toString(), text);
  }

  /**
   * Sets the wording for a locale key such as "en_US"; a plain text held so far is dropped.
   */
  public void put(String localeKey, String text) {
    plainText = null;
    textByLocaleKey.put(localeKey, text);
  }

  /**
   * The wording for the locale: the plain text if the text is not sensitive to locale, else the
   * wording of the exact locale, else that of its language alone, else the default-locale text.
   */
  public String get(Locale locale) {
    if (!isSensitiveToLocale()) {
      return plainText;
    }
    if (locale != null) {
      String text = textByLocaleKey.get(locale.toString());
      if (text == null) {
        text = textByLocaleKey.get(locale.getLanguage());
      }
      if (text != null) {
        return text;
      }
    }
    return textByLocaleKey.get(DEFAULT_LOCALE_KEY);
  }

  /**
   * The wording stored under exactly this locale key, or the plain text if the text is not
   * sensitive to locale.
   */
  public String get(String localeKey) {
    if (!isSensitiveToLocale()) {
      return plainText;
    }
    return textByLocaleKey.get(localeKey);
  }

  /**
   * The locales that have a wording, in the order they were added; the default-locale text is not
   * among them.
   */
  public Set<Locale> getLocales() {
    Set<Locale> locales = new LinkedHashSet<Locale>();
    for (String key : textByLocaleKey.keySet()) {
      if (!DEFAULT_LOCALE_KEY.equals(key)) {
        String[] parts = key.split("_", 3);
        locales.add(parts.length == 1 ? new Locale(parts[0])
            : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]));
      }
    }
    return locales;
  }

  /**
   * True when there is no text at all, or only empty texts.
   */
  public boolean isNullOrEmpty() {
    if (!isSensitiveToLocale()) {
      return plainText == null || plainText.isEmpty();
    }
    for (String text : textByLocaleKey.values()) {
      if (text != null && !text.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  public String toEncodedString() {
    if (!isSensitiveToLocale()) {
      return plainText;
    }
    StringBuilder encoded = new StringBuilder();
    for (Map.Entry<String, String> entry : textByLocaleKey.entrySet()) {
      encoded.append(LANGUAGE_DELIMITER).append(entry.getKey()).append(TEXT_DELIMITER);
      if (entry.getValue() != null) {
        encoded.append(entry.getValue());
      }
    }
    return encoded.toString();
  }

  /**
   * A hash of the content that does not depend on the order the locales were added in.
   */
  public int structuralHashCode() {
    return isSensitiveToLocale() ? textByLocaleKey.hashCode() : String.valueOf(plainText).hashCode();
  }

  @Override
  public LocaleString clone() {
    try {
      LocaleString copy = (LocaleString) super.clone();
      copy.textByLocaleKey = new LinkedHashMap<String, String>(textByLocaleKey);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof LocaleString)) {
      return false;
    }
    LocaleString other = (LocaleString) obj;
    return textByLocaleKey.equals(other.textByLocaleKey)
        && (plainText == null ? other.plainText == null : plainText.equals(other.plainText));
  }

  @Override
  public int hashCode() {
    return structuralHashCode();
  }

  /**
   * The encoded form.
   */
  @Override
  public String toString() {
    return toEncodedString();
  }
}
