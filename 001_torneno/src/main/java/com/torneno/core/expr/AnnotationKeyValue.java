/*
 * Builds immutable key/value pairs for annotations. Each static factory wraps a Java value in a
 * typed Value and pairs it with the given key, or with Annotation.DEFAULT_KEY when no key is
 * passed. Booleans become BOOLEAN values holding 1 or 0, longs are narrowed to INTEGER, floats are
 * widened to DOUBLE, and timestamps go through Cast.toKTimestamp into TIMESTAMP. The LocaleString
 * factory returns an array instead: a single default-keyed string when the encoded text is plain,
 * or one pair per locale that has nonempty text.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.common.LocaleString;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Key/Value pair
 */
public final class AnnotationKeyValue implements Serializable {
  /**
   * A leading occurrence of this character in a LocaleString's encoded form marks it as holding
   * per-locale entries rather than one plain string.
   */
  private static final char LANGUAGE_DELIMITER = '\u001E';
  /**
   * Shared zero-length result for a null LocaleString or a null encoded string, so callers get an
   * empty array rather than null.
   */
  private static final AnnotationKeyValue[] EMPTY_ARRAY = new AnnotationKeyValue[0];

  private final String key;
  private final Value value;

  /**
   * The key is not checked here; Annotation.setAnnotation rejects non-simple keys and duplicate
   * keys when the pair is added to an annotation.
   */
  private AnnotationKeyValue(final String key, final Value value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public Value getValue() {
    return value;
  }

  public static AnnotationKeyValue valueOf(String key, Value value) {
    return new AnnotationKeyValue(key, value);
  }

  public static AnnotationKeyValue valueOf(Value value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, value);
  }

  public static AnnotationKeyValue valueOf(String key, Type value) {
    return new AnnotationKeyValue(key, Type.TYPE.valueOf(value));
  }

  public static AnnotationKeyValue valueOf(Type value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.TYPE.valueOf(value));
  }

  public static AnnotationKeyValue valueOf(String key, String value) {
    return new AnnotationKeyValue(key, Type.STRING.valueOf(value));
  }

  public static AnnotationKeyValue valueOf(String value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.STRING.valueOf(value));
  }

  public static AnnotationKeyValue valueOf(String key, String[] value) {
    return new AnnotationKeyValue(key, Type.LIST_OF_STRING.valueOf(value));
  }

  public static AnnotationKeyValue valueOf(String[] value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.LIST_OF_STRING.valueOf(value));
  }

  public static AnnotationKeyValue valueOf(String key, Integer[] value) {
    return new AnnotationKeyValue(key, Type.LIST_OF_INTEGER.valueOf(value));
  }

  public static AnnotationKeyValue valueOf(Integer[] value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.LIST_OF_INTEGER.valueOf(value));
  }

  public static AnnotationKeyValue valueOf(String key, boolean value) {
    // Booleans are stored as integers, so true becomes 1 and false becomes 0.
    return new AnnotationKeyValue(key, Type.BOOLEAN.valueOf(value ? Integer.valueOf(1) : Integer.valueOf(0)));
  }

  public static AnnotationKeyValue valueOf(boolean value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.BOOLEAN.valueOf(value ? Integer.valueOf(1) : Integer.valueOf(0)));
  }

  public static AnnotationKeyValue valueOf(String key, int value) {
    return new AnnotationKeyValue(key, Type.INTEGER.valueOf(Integer.valueOf(value)));
  }

  public static AnnotationKeyValue valueOf(int value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.INTEGER.valueOf(Integer.valueOf(value)));
  }

  /**
   * The value is narrowed to an int.
   */
  public static AnnotationKeyValue valueOf(String key, long value) {
    // The cast keeps only the low 32 bits, so 4294967297L becomes 1.
    return new AnnotationKeyValue(key, Type.INTEGER.valueOf(Integer.valueOf((int) value)));
  }

  /**
   * The value is narrowed to an int.
   */
  public static AnnotationKeyValue valueOf(long value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.INTEGER.valueOf(Integer.valueOf((int) value)));
  }

  public static AnnotationKeyValue valueOf(String key, double value) {
    return new AnnotationKeyValue(key, Type.DOUBLE.valueOf(Double.valueOf(value)));
  }

  public static AnnotationKeyValue valueOf(double value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.DOUBLE.valueOf(Double.valueOf(value)));
  }

  public static AnnotationKeyValue valueOf(String key, float value) {
    // The float is widened exactly, so 0.1f is stored as 0.10000000149011612 rather than 0.1.
    return new AnnotationKeyValue(key, Type.DOUBLE.valueOf(Double.valueOf(value)));
  }

  public static AnnotationKeyValue valueOf(float value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.DOUBLE.valueOf(Double.valueOf(value)));
  }

  public static AnnotationKeyValue valueOf(String key, Timestamp value) {
    // The timestamp is first converted by Cast.toKTimestamp, and that result is boxed as a Double
    // for the TIMESTAMP value.
    return new AnnotationKeyValue(key, Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(value))));
  }

  public static AnnotationKeyValue valueOf(Timestamp value) {
    return new AnnotationKeyValue(Annotation.DEFAULT_KEY, Type.TIMESTAMP.valueOf(Double.valueOf(Cast.toKTimestamp(value))));
  }

  public static AnnotationKeyValue[] valueOf(LocaleString localeString) {
    if (localeString == null) {
      return EMPTY_ARRAY;
    }
    String encodedString = localeString.toEncodedString();
    if (encodedString == null) {
      return EMPTY_ARRAY;
    }
    // check if the string contains serialized LocaleString
    List<AnnotationKeyValue> list = new ArrayList<AnnotationKeyValue>();
    // An empty encoded string, or one that does not start with the delimiter, yields a single pair
    // under the default key; for example, "Hello" gives value → "Hello".
    if ((encodedString.length() == 0) || (encodedString.charAt(0) != LANGUAGE_DELIMITER)) {
      // contains only a string w/o locale info
      list.add(valueOf(encodedString));
    } else {
      Set<Locale> locales = localeString.getLocales();
      // The pairs come out in the order in which getLocales() iterates its set.
      for (Locale locale : locales) {
        String strLoc = locale.toString();
        String stringInLocale = localeString.get(locale);
        // do not set the loc if there is no value
        if (stringInLocale != null && stringInLocale.length() > 0) {
          // The key is the locale's toString form, such as en_US.
          list.add(valueOf(strLoc, Type.STRING.valueOf(stringInLocale)));
        }
      }
    }
    return list.toArray(new AnnotationKeyValue[0]);
  }
}
