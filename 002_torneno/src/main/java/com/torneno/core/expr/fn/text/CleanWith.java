/*
 * Exposes Clean.clean as a script function that takes two strings. op unwraps both parameters and
 * wraps the result as a STRING value, while analyze reports that the result may be a string or a
 * list of strings.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class CleanWith extends Signature {

  public CleanWith() {
    super(Type.STRING, new Type[] { Type.STRING, Type.STRING });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    final String text = (String) params[0].getValue();
    final String allowed = (String) params[1].getValue();
    return Type.STRING.valueOf(Clean.clean(text, allowed));
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

}
