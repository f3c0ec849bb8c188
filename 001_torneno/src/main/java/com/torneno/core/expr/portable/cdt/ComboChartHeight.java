/*
 * An empty enumeration with no value() text to give.
 */
package com.torneno.core.expr.portable.cdt;

public enum ComboChartHeight implements AppianEnum {
}
