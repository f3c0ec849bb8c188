/*
 * Enum implementing the same-package enum interface whose single constant is REFRESH, with ordinal
 * 0.
 */
package com.torneno.core.expr.portable.cdt;

public enum ValidateAfter implements AppianEnum {
    REFRESH
}
