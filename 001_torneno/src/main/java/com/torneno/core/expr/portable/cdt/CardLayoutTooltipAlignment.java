/*
 * An enumeration without constants; valueOf accepts no name.
 */
package com.torneno.core.expr.portable.cdt;

public enum CardLayoutTooltipAlignment implements AppianEnum {
}
