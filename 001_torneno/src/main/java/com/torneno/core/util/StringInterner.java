package com.torneno.core.util;

/**
 * Returns shared instances only for null, "", ints -10..100 and the single characters 0x20..0x7e.
 * Everything else gets a new String from get, or null from getInternedString.
 */
public final class StringInterner {
  private StringInterner() {}


  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(Object)} for the given object.
   * If such an interned string doesn't exist, then an ordinary String is returned. This method assumes that {@link Object#equals(Object)} and {@link Object#hashCode()} are implemented the same way on the given object as on a String.
   *
   * @param object an object to convert into a String
   * @return the converted String. Not null, but may not be interned.
   */
  public static String get(Object object) {
    String internedString = getInternedString(object);
    return internedString != null ? internedString : String.valueOf(object);
  }

  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(Object)} for the given object.
   *
   * @param object an object to convert into a String
   * @return the internedSting or null if there is no such string.
   */
  public static String getInternedString(Object object) {
    // This matches String.valueOf(Object), which renders null as "null".
    if (object == null) {
      return "null";
    } else if (object instanceof String) {
      String str = (String) object;
      int length = str.length();
      if (length == 0) {
        return "";
      } else if (length == 1) {
        // A one-char string goes through the char table, so "a" returns the same instance as
        // get('a').
        return getInternedString(str.charAt(0));
      } else {
        // Strings of two or more chars are never looked up, even digit strings such as "10" that
        // are in the int table.
        return null;
      }
    } else if (object instanceof Integer) {
      return getInternedString(((Integer) object).intValue());
    } else if (object instanceof Long) {
      return getInternedString(((Long) object).longValue());
    } else if (object instanceof Character) {
      return getInternedString(((Character) object).charValue());
    } else {
      // Other types, such as Short, Byte or Double, are not cached.
      return null;
    }
  }

  /**
   * These bounds give a table of 111 entries.
   */
  static final int MIN_INT_VAL = -10;
  static final int MAX_INT_VAL = 100;

  // These strings are interned with String.intern().
  private static final String[] INT_STRINGS = new String[MAX_INT_VAL - MIN_INT_VAL + 1];

  static {
    for (int i = MIN_INT_VAL; i <= MAX_INT_VAL; i++) {
      // The index is offset by MIN_INT_VAL, so -10 sits at index 0 and 100 at index 110.
      INT_STRINGS[i - MIN_INT_VAL] = Integer.toString(i).intern();
    }
  }
  
  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(int)} for the given integer.
   * If such an interned string doesn't exist, then an ordinary String is returned. This method assumes that {@link Object#equals(Object)} and {@link Object#hashCode()} are implemented the same way on a String as on an Integer.
   * 
   * @param i an integer to convert into a String
   * @return the converted String. Not null, but not necessarily interned.
   * 
   * @see String#valueOf(int)
   * @see String#intern()
   */
  public static String get(int i) {
    String internedStr = getInternedString(i);
    return internedStr != null ? internedStr : String.valueOf(i);
  }
  
  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(int)} for the given integer.
   * 
   * @param i an integer to convert into a String
   * @return the internedSting or null if there is no such string.
   * 
   * @see String#valueOf(int)
   * @see String#intern()
   */
  public static String getInternedString(int i) {
    // Without the range check the array access would go out of bounds for values outside -10..100.
    return (i >= MIN_INT_VAL && i <= MAX_INT_VAL) ? INT_STRINGS[i - MIN_INT_VAL] : null;
  }
  
  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(long)} for the given long.
   * If such an interned string doesn't exist, then an ordinary String is returned. This method assumes that {@link Object#equals(Object)} and {@link Object#hashCode()} are implemented the same way on a String as on an Long.
   * 
   * @param l a long to convert into a String
   * @return the converted String. Not null, but not necessarily interned.
   * 
   * @see #get(int)
   * @see String#valueOf(long)
   * @see String#intern()
   */
  public static String get(long l) {
    String internedStr = getInternedString(l);
    return internedStr != null ? internedStr : String.valueOf(l);
  }
  
  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(long)} for the given long.
   * 
   * @param l a long to convert into a String
   * @return the internedSting or null if there is no such string.
   * 
   * @see #getInternedString(int)
   * @see String#valueOf(long)
   * @see String#intern()
   */
  public static String getInternedString(long l) {
    // The range is checked on the long before the cast. Casting first would turn 4294967296L into
    // 0 and wrongly return "0".
    return (l >= MIN_INT_VAL && l <= MAX_INT_VAL) ? INT_STRINGS[(int)l - MIN_INT_VAL] : null;
  }

  /**
   * This covers printable ASCII from space to tilde, 95 entries.
   */
  static final char MIN_CHAR_VAL = 0x20;
  static final char MAX_CHAR_VAL = 0x7e;

  // These strings are interned with String.intern().
  private static final String[] CHAR_STRINGS = new String[MAX_CHAR_VAL - MIN_CHAR_VAL + 1];

  static {
    for (int i = MIN_CHAR_VAL; i <= MAX_CHAR_VAL; i++) {
      CHAR_STRINGS[i - MIN_CHAR_VAL] = Character.toString((char)i).intern();
    }
  }
  
  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(char)} for the given character.
   * If such an interned string doesn't exist, then an ordinary String is returned. This method assumes that {@link Object#equals(Object)} and {@link Object#hashCode()} are implemented the same way on a String as on an Character.
   * 
   * @param c a character to convert into a String
   * @return the converted String. Not null, but not necessarily interned.
   * 
   * @see String#valueOf(char)
   * @see String#intern()
   */
  public static String get(char c) {
    String interned = getInternedString(c);
    return interned != null ? interned : String.valueOf(c);
  }

  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(char)} for the given character.
   * 
   * @param c a character to convert into a String
   * @return the internedSting or null if there is no such string.
   * 
   * @see String#valueOf(char)
   * @see String#intern()
   */
  public static String getInternedString(char c) {
    // Control characters and non-ASCII characters return null.
    return (c >= MIN_CHAR_VAL && c <= MAX_CHAR_VAL) ? CHAR_STRINGS[c - MIN_CHAR_VAL] : null;
  }
  
  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(char[])} for the given character
   * array.
   * If such an interned string doesn't exist, then an ordinary String is returned. This method assumes that {@link Object#equals(Object)} and {@link Object#hashCode()} are implemented the same way on a String as on an Character.
   * 
   * @param chars a character array to convert into a String
   * @return the converted String. Not null, but not necessarily interned.
   * 
   * @see String#valueOf(char[])
   * @see String#intern()
   */
  public static String get(char[] chars) {
    String interned = getInternedString(chars);
    return interned != null ? interned : String.valueOf(chars);
  }

  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(char[])} for the given character
   * array.
   * 
   * @param chars a character array to convert into a String
   * @return the internedSting or null if there is no such string.
   * 
   * @see String#valueOf(char[])
   * @see String#intern()
   */
  public static String getInternedString(char[] chars) {
    // A null array returns null here. getInternedString(Object) instead maps null to "null".
    if (chars == null) {
      return null;
    } else if (chars.length == 0) {
      return "";
    } else if (chars.length == 1) {
      return getInternedString(chars[0]);
    } else {
      return null;
    }
  }
  
  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(char[], int, int)} for the given character array, offset, and length.
   * If such an interned string doesn't exist, then an ordinary String is returned. This method assumes that {@link Object#equals(Object)} and {@link Object#hashCode()} are implemented the same way on a String as on an Character.
   * 
   * @param chars a character array to convert into a String
   * @param offset the initial offset into the value of the String
   * @param length the length of the String

   * @return the converted String. Not null, but not necessarily interned.
   * 
   * @see String#valueOf(char[], int, int)
   * @see String#intern()
   */
  public static String get(char[] chars, int offset, int length) {
    String interned = getInternedString(chars, offset, length);
    // Out-of-range offset or length throws IndexOutOfBoundsException from String.valueOf.
    return interned != null ? interned : String.valueOf(chars, offset, length);
  }

  /**
   * Returns an interned string that is equal to the result of {@link String#valueOf(char[], int, int)} for the given character array, offset, and length.
   * 
   * @param chars a character array to convert into a String
   * @param offset the initial offset into the value of the String
   * @param length the length of the String
   * @return the internedSting or null if there is no such string.
   * 
   * @see String#valueOf(char[], int, int)
   * @see String#intern()
   */
  public static String getInternedString(char[] chars, int offset, int length) {
    // A zero length yields "" without reading chars. For length 1, the bound check keeps offset
    // from pointing past the end of chars.
    if (length == 0) {
      return "";
    } else if (length == 1 && chars.length >= offset + 1) {
      return getInternedString(chars[offset]);
    } else {
      return null;
    }
  }
  
  /**
   * The same as {@link String#valueOf(float)}. Provided for API completeness.
   */
  public static String get(float f) {
    // Floats, doubles and booleans are never cached, so each call builds a new string.
    return String.valueOf(f);
  }
  
  /**
   * The same as {@link String#valueOf(double)}. Provided for API completeness.
   */
  public static String get(double d) {
    return String.valueOf(d);
  }
  
  /**
   * The same as {@link String#valueOf(boolean)}. Provided for API completeness.
   */
  public static String get(boolean b) {
    return String.valueOf(b);
  }
}
