package com.torneno.core.expr.tree.substitutingfunctions;

/**
 * Marks a function that stands in for another one while evaluating with mocks or spies.
 */
public interface IsSubstitutedFunction {
}
