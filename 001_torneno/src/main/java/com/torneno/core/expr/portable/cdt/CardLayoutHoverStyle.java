/*
 * Has no constants, so values() returns an empty array.
 */
package com.torneno.core.expr.portable.cdt;

public enum CardLayoutHoverStyle implements AppianEnum {
}
