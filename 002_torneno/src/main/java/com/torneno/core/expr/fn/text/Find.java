/*
 * Returns the 1-based position of the first occurrence of one string in another, searching from a
 * 1-based start. It returns 0 when there is no match, when the search text is empty, or when the
 * start is null.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class Find extends Signature {
  public Find() {
    super(Type.INTEGER, new Type[] { Type.STRING, Type.STRING, Type.INTEGER });
    setDefaultParameters(null, null, Type.INTEGER.valueOf(1));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String findText = (String) params[0].getValue();
    String withinText = (String) params[1].getValue();
    if (params[2] == null || params[2].getValue() == null) {
      return Type.INTEGER.valueOf(0);
    } else {
      int start = (Integer) params[2].getValue();
      return Type.INTEGER.valueOf(find(findText, withinText, start));
    }
  }

  public static int find(String findText, String withinText, int start) {
    if (findText == null || findText.length() == 0) {
      return 0;
    } else {
      // The start is made 0-based and clamped at 0, and indexOf's -1 for no match becomes 0; for
      // example, find("b", "abcb", 3) searches from index 2, finds 3 and returns 4.
      start = Math.max(0, start - 1);
      return withinText.indexOf(findText, start) + 1;
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.INTEGER, Type.LIST_OF_INTEGER);
  }
}
