/*
 * Abstract factory producing SpecialFunction nodes, with or without source, id and arguments;
 * isLetFunction defaults to false.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;

public abstract class SpecialFactory {

  public abstract SpecialFunction newInstance(TokenText source, Id id, Args args);

  public abstract SpecialFunction newInstance();

  public boolean isLetFunction() {
    return false;
  }
}
