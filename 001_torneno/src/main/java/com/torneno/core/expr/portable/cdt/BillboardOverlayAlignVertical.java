/*
 * An empty enumeration: values() has length zero.
 */
package com.torneno.core.expr.portable.cdt;

public enum BillboardOverlayAlignVertical implements AppianEnum {
}
