/*
 * Declares no constants, so values() returns an empty array.
 */
package com.torneno.core.expr.portable.cdt;

public enum AccessibilityRole implements AppianEnum {
}
