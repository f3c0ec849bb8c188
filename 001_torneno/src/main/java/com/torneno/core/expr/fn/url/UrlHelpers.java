/*
 * Static helpers that build a UTF-8 percent-encoded query string from parallel key and value
 * arrays, and merge that query string into a path.
 */
package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.string.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlHelpers {

  private static final String PARAMETERS_ENCODING = "UTF-8"; // Limit the encoding to UTF-8.

  private UrlHelpers() {
    // static utility class
  }

  public static String buildUrlFromPathAndQueryString(String path, String queryString) {
    StringBuilder url = new StringBuilder();

    // Put the new parameters right after an existing "?", or start a query string
    int questionMark = path.indexOf("?");
    if(questionMark == -1) {
      url.append(String.format("%s?%s", path, queryString));
    }
    else {
      url.append(path);
      // Example: for path "a?x=1" and query "y=2", the mark is at index 1, so "y=2&" is inserted
      // at index 2, giving "a?y=2&x=1"; new parameters come before existing ones.
      url.insert(questionMark+1, queryString + "&");
    }

    return url.toString();
  }

  public static String buildQueryStringFromKeysAndValues(String[] keys, String[] values)
      throws ScriptException {

    StringBuilder newParams = new StringBuilder();
    try {
      for(int i = 0; i < keys.length; i++) {
        if(Strings.isBlank(keys[i])) {
          throw new ScriptException("A parameter name can't be blank.");
        }

        // Blank values are overwritten with empty strings in the caller's own array, which must be
        // at least as long as keys.
        if(Strings.isBlank(values[i])) {
          values[i] = "";
        }

        String encodedKey = URLEncoder.encode(keys[i], PARAMETERS_ENCODING);
        // URLEncoder turns spaces into "+", and this replaces them with %20; a literal plus in the
        // input was already encoded as %2B, so it is unaffected.
        encodedKey = encodedKey.replaceAll("\\+", "%20");

        String encodedValue = URLEncoder.encode(values[i], PARAMETERS_ENCODING);
        encodedValue = encodedValue.replaceAll("\\+", "%20"); // Encode values with %20.

        newParams.append(String.format("%s=%s&", encodedKey, encodedValue));
      }

      newParams.deleteCharAt(newParams.length() - 1); //just delete the last "&"
    } catch(UnsupportedEncodingException e) {
      throw new RuntimeException("The " + PARAMETERS_ENCODING + " encoding is not supported.", e);
    }

    return newParams.toString();
  }
}
