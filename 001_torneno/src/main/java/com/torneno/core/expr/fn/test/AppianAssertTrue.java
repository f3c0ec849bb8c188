/*
 * Assertion that passes only when the normalized value casts to boolean true.
 */
package com.torneno.core.expr.fn.test;

public final class AppianAssertTrue extends AppianAssertBooleanBase {

    public static final String FN_NAME = "assertTrue";

    @Override
    boolean getAcceptedValue(boolean isTrue) {
        return isTrue;
    }
}
