package com.torneno.exprdesigner;

/**
 * One way of changing a parse model in the design view; it returns the root of the changed model.
 */
public interface UpdateParseModelStrategy {
  EagerParseModel updateParseModel(UpdateParseModelParameters parameters);
}
