/*
 * Declares no constants, so values() has length zero.
 */
package com.torneno.core.expr.portable.cdt;

public enum ColumnArrayLayoutMinHeight implements AppianEnum {
}
