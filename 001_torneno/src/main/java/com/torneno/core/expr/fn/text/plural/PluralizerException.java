/*
 * Unchecked exception for failures while loading pluralizer resources or rules.
 */
package com.torneno.core.expr.fn.text.plural;

final class PluralizerException extends RuntimeException {
  PluralizerException(String message) {
    super(message);
  }

  PluralizerException(String message, Throwable cause) {
    super(message, cause);
  }
}
