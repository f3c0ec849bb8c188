/*
 * Tests a string against the XML NCName rules one code point at a time, so a character stored as a
 * surrogate pair is judged as one character. The first code point must pass the start test, and
 * every later one must pass the wider name test, which adds hyphen, period, digits, middle dot and
 * combining marks.
 */
package com.torneno.type;

/**
 * Character classes of XML 1.0 names.
 */
public final class XMLChar {

  private XMLChar() {
  }

  /**
   * True when the string is an NCName: a non-empty XML name with no colon.
   */
  public static boolean isValidNCName(String ncName) {
    if (ncName == null || ncName.isEmpty()) {
      return false;
    }
    int first = ncName.codePointAt(0);
    if (!isNCNameStart(first)) {
      return false;
    }
    // Stepping by charCount, which is 2 for a code point such as 0x10000, keeps a surrogate half
    // from being tested alone.
    for (int i = Character.charCount(first); i < ncName.length();) {
      int c = ncName.codePointAt(i);
      if (!isNCName(c)) {
        return false;
      }
      i += Character.charCount(c);
    }
    return true;
  }

  private static boolean isNCNameStart(int c) {
    // Colon appears in neither set, so "a:b" is rejected.
    return c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
        || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
        || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
        || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
        || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
  }

  private static boolean isNCName(int c) {
    return isNCNameStart(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
        || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
  }
}
