/*
 * An enumeration with no constants; values() is empty.
 */
package com.torneno.core.expr.portable.cdt;

public enum CardLayoutBackgroundColor implements AppianEnum {
}
