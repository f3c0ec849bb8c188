/*
 * Enum implementing the same-package enum interface with three constants; ordinals follow
 * declaration order: NONE 0, NORMAL 1, PERCENT_TO_TOTAL 2.
 */
package com.torneno.core.expr.portable.cdt;

public enum Stacking implements AppianEnum {
    NONE, NORMAL, PERCENT_TO_TOTAL
}
