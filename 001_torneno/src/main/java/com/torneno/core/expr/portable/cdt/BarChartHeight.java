/*
 * Has no constants, so values() returns an empty array and no value() text exists.
 */
package com.torneno.core.expr.portable.cdt;

public enum BarChartHeight implements AppianEnum {
}
