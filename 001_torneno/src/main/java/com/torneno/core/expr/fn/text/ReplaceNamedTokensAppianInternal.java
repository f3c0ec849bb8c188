/*
 * Implements an internal function that replaces {name} tokens in a string with values looked up by
 * name in an optional dictionary. eval accepts one or two arguments and turns the first into a
 * string, keeping null as null. It requires the second argument, when present, to be a dictionary.
 * The private replaceTokens overloads then short-circuit null or empty inputs, convert the
 * dictionary to a String map, and scan the text brace by brace.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReplaceNamedTokensAppianInternal extends PublicFunction {

  private static final long serialVersionUID = -5479015383060325375L;

  public static final String FN_NAME = "replacenamedtokens_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    check(value, 1, 2);

    Value first = value[0].getRuntimeValue();
    String strValue = Value.isNull(first) ? null : first.getValue().toString();

    Dictionary dict = null;
    if (value.length == 2) {
      Value second = value[1].getRuntimeValue();
      // Any second argument that is not a dictionary is refused with an exception rather than
      // ignored.
      if (!Type.DICTIONARY.equals(second.getType())) {
        throw new IllegalArgumentException("The second argument to " + FN_NAME + " must be a Dictionary");
      }
      dict = (Dictionary) second.getValue();
    }

    return Type.STRING.valueOf(replaceTokens(strValue, dict));
  }

  /**
   * Null text yields null, and a missing or empty dictionary returns the text as-is, so the map
   * conversion and the scan run only when there is something to substitute.
   */
  private static String replaceTokens(String value, Dictionary replacements) {
    if (value == null) {
      return null;
    } else if (replacements == null) {
      return value;
    }

    final int dictSize = replacements.keySet().size();

    if (dictSize == 0) {
      return value;
    }

    return replaceTokens(value, dictionaryToMap(replacements));
  }

  /**
   * Copies each dictionary entry into a plain map. An entry whose runtime value or content is null
   * maps to null, which the scan treats as having no replacement, and any value that is not a
   * String raises IllegalArgumentException.
   */
  private static Map<String, String> dictionaryToMap(Dictionary dict) {
    Map<String, String> map = new HashMap<>();

    Iterator<Map.Entry<String, Variant>> iter = dict.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Variant> item = iter.next();
      Value dictEntry = item.getValue().getRuntimeValue();

      String value = null;
      if (dictEntry != null) {
        Object dictValue = dictEntry.getValue();

        if (dictValue != null) {
          if (!(dictValue instanceof String)) {
            throw new IllegalArgumentException("The replacement parameter of " + FN_NAME + " may only take Strings. Received " + dictValue.getClass());
          }

          value = (String) dictValue;
        }
      }

      map.put(item.getKey(), value);
    }

    return map;
  }

  /**
   * Walks the text left to right, copying literal text and replacing each brace-delimited name
   * whose map value is non-null; unknown names are written back with their braces. Example: "Hi
   * {n}, {x}" with n=Ann gives "Hi Ann, {x}".
   */
  private static String replaceTokens(String value, Map<String, String> replacements) {
    if (value == null) {
      throw new NullPointerException("messageFormat must not be null");
    }

    StringBuilder sb = new StringBuilder(value.length());

    int index = 0;
    while (true) {
      int indexOfOpenBrace = value.indexOf('{', index);
      if (indexOfOpenBrace < 0) {
        // no more patterns to replace
        sb.append(value.substring(index));
        return sb.toString();
      }

      sb.append(value.substring(index, indexOfOpenBrace));
      // Searches for the close brace after the open one, so an unclosed "{" ends the scan and the
      // rest of the text is copied verbatim.
      int indexOfCloseBrace = value.indexOf('}', indexOfOpenBrace + 1);
      if (indexOfCloseBrace < 0) {
        // no more patterns to replace
        sb.append(value.substring(indexOfOpenBrace));
        return sb.toString();
      }

      // The name is everything between the braces, with no trimming; "{a{b}" therefore looks up
      // "a{b".
      String replacePattern = value.substring((indexOfOpenBrace + 1), indexOfCloseBrace);
      String replacement = replacements.get(replacePattern);

      if (replacement != null) {
        sb.append(replacement);
      } else {
        sb.append('{').append(replacePattern).append('}');
      }

      // Resumes after the close brace, so substituted text is never rescanned for tokens.
      index = indexOfCloseBrace + 1;
    }
  }
}
