/*
 * Enum implementing the same-package enum interface whose single constant is NA, with ordinal 0.
 */
package com.torneno.core.expr.portable.cdt;

public enum RecordFieldCalculationType implements AppianEnum {
    NA
}
