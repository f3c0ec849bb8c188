/*
 * Has no constants, so values() has length zero.
 */
package com.torneno.core.expr.portable.cdt;

public enum CardLayoutDecorativeBarColor implements AppianEnum {
}
