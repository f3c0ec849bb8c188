/*
 * An Error, not an exception, reporting that an id or tree is unsupported under partial
 * evaluation.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;

public class UnsupportedSignalOperation extends java.lang.Error {
  public UnsupportedSignalOperation(Tree cause) {
    // A tree is reported by its id.
    this(cause.getId());
  }
  
  public UnsupportedSignalOperation(Id cause) {
    super(cause + " is not supported with Partial Evaluation");
  }
}
