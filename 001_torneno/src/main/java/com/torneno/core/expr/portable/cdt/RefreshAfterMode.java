/*
 * Enum implementing the same-package enum interface with three constants; ordinals follow
 * declaration order: UNFOCUS 0, ENTER 1, PAUSE 2.
 */
package com.torneno.core.expr.portable.cdt;

public enum RefreshAfterMode implements AppianEnum {
    UNFOCUS, ENTER, PAUSE
}
