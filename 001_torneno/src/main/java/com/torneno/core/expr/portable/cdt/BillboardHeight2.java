/*
 * An empty enumeration, separate from BillboardHeight, with no constants to convert.
 */
package com.torneno.core.expr.portable.cdt;

public enum BillboardHeight2 implements AppianEnum {
}
