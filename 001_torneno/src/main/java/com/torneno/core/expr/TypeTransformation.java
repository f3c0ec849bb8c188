package com.torneno.core.expr;

/**
 * Which rewriting of an expression's type references goes with a transformation between the
 * stored and the displayed forms of an expression.
 */
public enum TypeTransformation {
  /**
   * Only function and rule evolution is applied; type references are left as they are.
   */
  EVO_ONLY,
  /**
   * Type references by id are rewritten to the current type of their namespace.
   */
  TYPE_ID_TO_TYPE_NAMESPACE_CURRENT
}
