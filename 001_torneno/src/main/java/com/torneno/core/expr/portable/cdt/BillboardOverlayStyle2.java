/*
 * Declares no constants; it is a type of its own, apart from BillboardOverlayStyle.
 */
package com.torneno.core.expr.portable.cdt;

public enum BillboardOverlayStyle2 implements AppianEnum {
}
