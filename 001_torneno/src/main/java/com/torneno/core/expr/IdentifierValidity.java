package com.torneno.core.expr;

/**
 * Contains the logic to determine if an identifier follows the rules to be syntactically correct.<br>
 * Currently has just one simple example.
 */
public final class IdentifierValidity {
  private static boolean EVER_ALLOW_BRACE_NAMESPACE_IN_SIMPLE = false;

  private IdentifierValidity() {
    // hide public constructor
  }

  /**
   * A "simple" identifier is a sequence of alphanumeric, _ underscore or @ characters, beginning with an alphabetic character or @. <br>
   * A null value counts as simple.
   * @param value the string to test for this format.
   * @return true if 'value' is a "simple" identifier as defined above, false otherwise.
   */
  public static boolean isSimple(String value) {
    return isSimple(value, false);
  }

  /**
   * Allows for a prefixed brace namespace, when that is enabled.
   * @param value the string to test for this format.
   * @return true if 'value' is a "simple" identifier as defined above, false otherwise.
   */
  public static boolean isSimpleAllowingNamespace(String value) {
    return isSimple(value, true);
  }

  private static boolean isSimple(String value, boolean allowBraceNamespace) {
    if (value == null) {
      return true;
    }

    int len = value.length();
    if (len < 1) {
      return false;
    }

    char c = value.charAt(0);
    int i = 1;
    // Runs only when both the argument and the static flag are true. It skips past the first '}',
    // then checks the remainder as a simple name.
    if (allowBraceNamespace && EVER_ALLOW_BRACE_NAMESPACE_IN_SIMPLE && c == '{') {
      // skip the namespace
      for (; i < len; ++i) {
        c = value.charAt(i);
        if (c == '}') {
          if (++i >= len) {
            // whole string is ..  "{...}" with no variable name!  To prevent exceptions, we'll call this good.
            return true;
          }
          c = value.charAt(i);
          break;
        }
      }
    }

    // the 'simple' part
    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '@') {
      for (; i < len; ++i) {
        c = value.charAt(i);
        if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && (c != '_') && (c != '@')) {
          return false;
        }
      }
    } else {
      return false;
    }

    return true;
  }
}
