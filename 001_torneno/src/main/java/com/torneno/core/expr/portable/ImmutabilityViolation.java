/*
 * Unchecked exception thrown by statusAndReset when violations were counted.
 */
package com.torneno.core.expr.portable;

public class ImmutabilityViolation extends RuntimeException {
    public ImmutabilityViolation(String message) {
        super(message);
    }
}
