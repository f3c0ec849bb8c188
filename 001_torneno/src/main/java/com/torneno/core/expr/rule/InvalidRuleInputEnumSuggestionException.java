/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.torneno.core.expr.rule;

public class InvalidRuleInputEnumSuggestionException extends RuntimeException {
  public InvalidRuleInputEnumSuggestionException(String message) {
    super(message);
  }
}
