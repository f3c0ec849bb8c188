package com.torneno.core.expr.fn.text;

import com.torneno.common.AList;
import com.torneno.core.Localization;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Search for all occurrences of a string in another string, starting at an index, ignoring case and locale issues.
 */
public class SearchAll extends Signature {
  public SearchAll() {
    super(Type.LIST_OF_INTEGER, new Type[] {Type.STRING, Type.STRING, Type.INTEGER});

    setDefaultParameters(null, null, Type.INTEGER.valueOf(1));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {

    String findText = params[0].getValue();
    String withinText = params[1].getValue();
    Integer startValue = (Integer) params[2].getValue();
    if (startValue == null) {
      return Type.LIST_OF_INTEGER.valueOf(new Integer[0]);
    }
    int start = startValue.intValue();

    return Type.LIST_OF_INTEGER.valueOf(searchAll(findText, withinText, start, context.getSession().getLocale()));
  }

  /**
   * Returns every one-based match position, or an empty array. Matching is literal and
   * case-insensitive through locale lowercasing.
   */
  public static Integer[] searchAll(String findText, String withinText, int start, Locale locale) {
	  
	  locale = Localization.validateLocale(locale);
	  
    findText = findText.toLowerCase(locale);
    withinText = withinText.toLowerCase(locale);
    Pattern pattern = Pattern.compile(Pattern.quote(findText));
    Matcher matcher = pattern.matcher(withinText);

    // find(int) accepts 0 up to the text length, so a start below 1 searches from the beginning
    // and a start past the text length plus one finds nothing.
    int index = Math.max(start, 1) - 1;
    List<Integer> list = new AList<Integer>();
    if (index <= withinText.length() && matcher.find(index)) {
      list.add(matcher.start() + 1);
      // find() resumes after the previous match, so matches never overlap. Example: "aa" in "aaaa"
      // gives 1 and 3.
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
