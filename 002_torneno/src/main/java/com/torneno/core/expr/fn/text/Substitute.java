/*
 * Replaces occurrences of one substring with another, either all of them or only the Nth, counting
 * from 1 over non-overlapping matches. op unpacks the four parameters, falls back to
 * DEFAULT_INSTANCE when the count is null, and calls the static substitute, which does the work.
 * analyze reports a string or list-of-string result regardless of its arguments.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class Substitute extends PublicSignature {
  public static final int DEFAULT_INSTANCE = 0;

  public Substitute() {
    super(Type.STRING, new Type[] {Type.STRING, Type.STRING, Type.STRING, Type.INTEGER});
    // Only the fourth parameter gets a default, 0, which substitute treats as every occurrence.
    setDefaultParameters(null, null, null, Type.INTEGER.valueOf(DEFAULT_INSTANCE));
  }

  @Override
  protected Value op(final boolean[] scalar, final Value[] params, final AppianScriptContext context) {
    final String string = (String) params[0].getValue();
    final String oldText = (String) params[1].getValue();
    final String newText = (String) params[2].getValue();
    Integer instance = (Integer) params[3].getValue();
    if (instance == null) {
      instance = DEFAULT_INSTANCE;
    }
    return Type.STRING.valueOf(substitute(string, oldText, newText, instance.intValue()));
  }

  /**
   * Example: substitute("aaaa", "aa", "b", 0) gives "bb". With instance 2, the match at index 0 is
   * skipped, the one at index 2 is replaced, and the result is "aab". An instance beyond the
   * number of matches leaves the text as it was.
   */
  public static String substitute(String string, final String oldText, final String newText, final int instance) {
    // An empty search text would be found again at the same index on every pass and never advance,
    // so the input is returned as is.
    if (oldText == null || oldText.length() == 0) {
      return string;
    }
    final StringBuilder sb = new StringBuilder();
    final int oldTextLen = oldText.length();
    int oldPos = 0;
    // Starting at -oldTextLen makes the first search begin at index 0. Each later search starts
    // just past the previous match, so matches never overlap.
    int pos = -oldTextLen;
    int instancesSeen = 0;
    while (true) {
      pos = string.indexOf(oldText, pos + oldTextLen);
      if (pos < 0) {
        sb.append(string.substring(oldPos));
        break;
      }
      final String newPrefix = string.substring(oldPos, pos);
      sb.append(newPrefix);
      instancesSeen++;
      // a non-positive instance replaces every occurrence
      if (instance <= 0 || instance == instancesSeen) {
        sb.append(newText);
        // Once the chosen instance is replaced, the rest of the string is copied as is and the
        // search stops.
        if (instance > 0) {
          sb.append(string.substring(pos + oldTextLen));
          break;
        }
      } else {
        // Skipped matches are written back unchanged so that the output keeps them.
        sb.append(oldText);
      }
      oldPos = pos + oldTextLen;
    }
    return sb.toString();
  }

  @Override
  public Structure analyze(final StructureBindings bindings, final String[] keywords, final Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }
}
