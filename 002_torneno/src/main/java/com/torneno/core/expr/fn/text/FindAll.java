/*
 * Lists the positions of every literal occurrence of one string in another from a start position,
 * by passing the quoted search text and the session's locale to SearchAll.searchAll.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.util.regex.Pattern;

public class FindAll extends Signature {

  public FindAll() {
    super(Type.LIST_OF_INTEGER, new Type[] { Type.STRING, Type.STRING, Type.INTEGER });
    setDefaultParameters(null, null, Type.INTEGER.valueOf(1));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String findText = (String) params[0].getValue();
    String withinText = (String) params[1].getValue();
    // The start defaults to 1 when the caller omits it.
    int start = ((Integer) params[2].getValue()).intValue();
    // Quoting makes regex metacharacters literal, so "a.b" matches only "a.b" and not "axb".
    findText = Pattern.quote(findText);
    return Type.LIST_OF_INTEGER.valueOf(SearchAll.searchAll(findText, withinText, start, context.getSession().getLocale()));
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.LIST_OF_INTEGER);
  }
}
