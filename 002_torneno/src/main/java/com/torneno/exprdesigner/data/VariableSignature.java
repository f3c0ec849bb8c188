package com.torneno.exprdesigner.data;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;

/**
 * A variable of the designer's variable bindings: its domain, name and type.
 */
public class VariableSignature extends VariableId {

  private final Type type;

  public VariableSignature(Domain domain, String name, Type type) {
    super(domain, name);
    this.type = type;
  }

  public Type getType() {
    return type;
  }
}
