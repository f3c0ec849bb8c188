/*
 * Implements searchall, which returns the one-based positions of every case-insensitive, literal
 * occurrence of the find text within the text. The search starts at a one-based position that
 * defaults to 1. op unpacks the arguments and delegates to the public static searchAll.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchAll extends PublicSignature {

  public static final String FN_NAME = "searchall";

  public SearchAll() {
    super(Type.LIST_OF_INTEGER, new Type[] { Type.STRING, Type.STRING, Type.INTEGER });
    setDefaultParameters(null, null, Type.INTEGER.valueOf(1));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String findText = (String) params[0].getValue();
    String withinText = (String) params[1].getValue();
    int start = params[2].getValue() == null ? 1 : (Integer) params[2].getValue();

    return Type.LIST_OF_INTEGER.valueOf(searchAll(findText, withinText, start));
  }

  public static Integer[] searchAll(String findText, String withinText, int start) {
    // Empty find text matches at every position: searching "" in "ab" gives [1, 2, 3].
    Pattern pattern = Pattern.compile(Pattern.quote(findText), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    Matcher matcher = pattern.matcher(withinText);

    // A start below 1 searches from the beginning, and a start past the text length plus one
    // finds nothing.
    start = Math.max(start, 1) - 1; // searchall uses 1-indexing
    List<Integer> list = new ArrayList<Integer>();

    // The length check keeps find(start) from throwing. find() then resumes after each match, so
    // matches don't overlap: "aa" in "aaaa" gives [1, 3].
    if (start <= withinText.length() && matcher.find(start)) {
      list.add(matcher.start() + 1);

      while (matcher.find()) {
        list.add(matcher.start() + 1);
      }
    }

    Integer[] result = new Integer[list.size()];
    result = list.toArray(result);

    return result;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.INTEGER, Type.LIST_OF_INTEGER);
  }
}
