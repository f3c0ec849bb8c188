/*
 * Two constants, DISTRIBUTE at ordinal 0 and NARROW at ordinal 1; implements AppianEnum.
 */
package com.torneno.core.expr.portable.cdt;

public enum GridColumnWidth implements AppianEnum {
    DISTRIBUTE, NARROW
}
