/*
 * Accepts every function name, yet reports an empty, unmodifiable set of allowed names.
 */
package com.torneno.core.expr.tree;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UnlimitedFunctionNameValidator implements FunctionNameValidator {

  @Override
  public boolean isValid(String functionName) {
    return true;
  }

  @Override
  public Set<String> getAllowedFunctionNames() {
    final Set<String> empty = new HashSet<>();
    return Collections.unmodifiableSet(empty);
  }
}
