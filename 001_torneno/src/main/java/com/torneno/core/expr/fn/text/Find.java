package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

/**
 * Finds a string within another string<br/>
 * This method returns the 1-based starting index of strToSearchWithin if found in strToSearchIn
 * starting from position startPosition(defaults to 1). It returns 0 otherwise
 *
 * <pre>
 * Usage:
 * find(strToSearchWithin,
 * strToSearchIn,
 * startPosition)
 * </pre>
 *
 * <pre>
 * Examples:
 * find(&quot;d&quot;, &quot;abcdefg&quot;,1) returns 4;
 * find(&quot;d&quot;, &quot;abcdefg&quot;) returns 4;
 * find(&quot;d&quot;, &quot;abcdefg&quot;,5) returns 0;
 * find(&quot;A&quot;, &quot;abCdAbdcdeffA&quot;,1) returns 5
 * find(&quot;A&quot;, &quot;abCdAbdcdeffA&quot;,11) returns 13
 * </pre>
 */
public class Find extends PublicSignature {
  public static final String FN_NAME = "find";

  public Find() {
    super(Type.INTEGER, new Type[] {Type.STRING, Type.STRING, Type.INTEGER});
    setDefaultParameters(null, null, Type.INTEGER.valueOf(1));
  }

  @Override
  protected Value op(boolean[] scalar,
                     Value[] params,
                     AppianScriptContext context) {
    String findText = (String) params[0].getValue();
    String withinText = (String) params[1].getValue();
    // A null start position returns 0 without searching.
    if (params[2] != null && params[2].getValue() != null) {
      int start = (Integer) params[2].getValue();
      return Type.INTEGER.valueOf(find(findText, withinText, start));
    }
    return Type.INTEGER.valueOf(0);
  }

  public static int find(String findText,
                         String withinText,
                         int start) {
    // Empty search text returns 0, where indexOf would report a match at the start.
    if (findText == null || findText.length() == 0) {
      return 0;
    }
    // Starts at or below 1 search from the beginning, and the search is case-sensitive. Example:
    // find("A", "abCdAbdcdeffA", 11) searches from index 10, indexOf gives 12, and the result is
    // 13. A miss gives -1 + 1 = 0, as does a start past the end.
    start = Math.max(0, start - 1); // convert to zero-based numbering

    return withinText.indexOf(findText, start) + 1;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.INTEGER, Type.LIST_OF_INTEGER);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
