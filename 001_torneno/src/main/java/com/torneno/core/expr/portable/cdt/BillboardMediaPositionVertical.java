/*
 * Declares no constants; no name passed to valueOf is accepted.
 */
package com.torneno.core.expr.portable.cdt;

public enum BillboardMediaPositionVertical implements AppianEnum {
}
