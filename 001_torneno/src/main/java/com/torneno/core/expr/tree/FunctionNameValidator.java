package com.torneno.core.expr.tree;

import java.util.Set;

/**
 * Used to check if the function name is allowed in the allowed_fn_functions.txt file
 *
 */
public interface FunctionNameValidator {

  /**
   * The repository passes an id's key, for fn and default domains only.
   */
  boolean isValid(String functionName);

  Set<String> getAllowedFunctionNames();

}
