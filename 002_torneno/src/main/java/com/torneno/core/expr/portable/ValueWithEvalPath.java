/*
 * A value that also carries its evaluation path. The class is final and its constructor protected,
 * so it is only built within its package.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.EvalPath;

public final class ValueWithEvalPath<T> extends Value<T> {

  private static final long serialVersionUID = -5993719247322857524L;

  private EvalPath evalPath;
  
  protected ValueWithEvalPath(EvalPath evalPath, Type<T> type, T value) {
    super(type, value);
    this.evalPath = evalPath;
  }
  
  public EvalPath getEvalPath() {
    return evalPath;
  }

}
