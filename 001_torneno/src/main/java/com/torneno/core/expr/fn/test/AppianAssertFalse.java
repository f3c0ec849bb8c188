/*
 * Assertion that passes only when the normalized value does not cast to boolean true.
 */
package com.torneno.core.expr.fn.test;

public final class AppianAssertFalse extends AppianAssertBooleanBase {

    public static final String FN_NAME = "assertFalse";

    @Override
    boolean getAcceptedValue(boolean isTrue) {
        return !isTrue;
    }
}
