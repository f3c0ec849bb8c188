/*
 * Enum implementing AppianEnum with no constants; values() returns an empty array.
 */
package com.torneno.core.expr.portable.cdt;

public enum EventHistoryColorScheme implements AppianEnum {
}
