package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

/**
 * finds all occurrences of a string within another string<br/>
 * This method returns the offsets of all literal occurrences of strToFind in strToSearch,
 * starting from startPosition (defaults to 1)
 *
 * <pre>
 * usage:
 * findAll(strToFind,
 * strToSearch,
 * startPosition)
 * </pre>
 */

public class FindAll extends PublicSignature {
  public static final String FN_NAME = "findall";

  /**
   * startPosition defaults to 1, the first character, and is passed to searchAll unchanged.
   */
  public FindAll() {
    super(Type.LIST_OF_INTEGER, new Type[] {
        Type.STRING, Type.STRING, Type.INTEGER
    });
    setDefaultParameters(null, null, Type.INTEGER.valueOf(1));

  }

  @Override
  protected Value op(boolean[] scalar,
                     Value[] params,
                     AppianScriptContext context) {
    String findText = (String) params[0].getValue();
    String withinText = (String) params[1].getValue();
    int start = params[2].getValue() == null ? 1 : (Integer) params[2].getValue();
    // SearchAll quotes the text itself, so "a.c" finds only "a.c", not "abc".

    return Type.LIST_OF_INTEGER.valueOf(SearchAll.searchAll(findText, withinText, start));
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.LIST_OF_INTEGER);
  }
}
