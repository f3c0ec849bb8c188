/*
 * Has no constants, so valueOf throws IllegalArgumentException for every non-null name.
 */
package com.torneno.core.expr.portable.cdt;

public enum BillboardOverlayColumnWidth implements AppianEnum {
}
