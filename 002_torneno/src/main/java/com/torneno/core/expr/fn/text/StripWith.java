/*
 * Exposes Strip.strip as a function of two strings: op passes the text and the disallowed argument
 * through to it. analyze always reports a string or list-of-string result, whatever bindings or
 * arguments it receives.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class StripWith extends PublicSignature {
  public StripWith() {
    super(Type.STRING, new Type[] {Type.STRING, Type.STRING});
  }

  @Override
  protected Value op(final boolean[] scalar, final Value[] params) {
    final String s = (String) params[0].getValue();
    final String disallowed = (String) params[1].getValue();
    // The result of Strip.strip is wrapped as a STRING value with no further processing.
    return Type.STRING.valueOf(Strip.strip(s, disallowed));
  }

  @Override
  public Structure analyze(final StructureBindings bindings, final String[] keywords, final Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }
}
