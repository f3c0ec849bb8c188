/*
 * Two constants, ABOVE at ordinal 0 and ADJACENT at ordinal 1; implements AppianEnum.
 */
package com.torneno.core.expr.portable.cdt;

public enum LabelPosition implements AppianEnum {
    ABOVE, ADJACENT
}
