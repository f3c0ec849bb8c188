/*
 * Enum implementing the same-package enum interface with no constants, so no instance of it
 * exists.
 */
package com.torneno.core.expr.portable.cdt;

public enum UXPlanStyleButtonLabelCase implements AppianEnum {
}
