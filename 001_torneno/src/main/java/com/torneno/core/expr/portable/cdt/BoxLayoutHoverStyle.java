/*
 * An empty enumeration: values() returns an array of length zero.
 */
package com.torneno.core.expr.portable.cdt;

public enum BoxLayoutHoverStyle implements AppianEnum {
}
