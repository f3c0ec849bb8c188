/*
 * Enum implementing the same-package enum interface whose single constant is STACKED, with ordinal
 * 0.
 */
package com.torneno.core.expr.portable.cdt;

public enum RadioButtonChoiceLayout implements AppianEnum {
    STACKED
}
