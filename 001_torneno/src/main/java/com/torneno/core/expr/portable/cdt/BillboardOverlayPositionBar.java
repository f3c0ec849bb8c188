/*
 * Declares no constants; the AppianEnum value() default is never reached here.
 */
package com.torneno.core.expr.portable.cdt;

public enum BillboardOverlayPositionBar implements AppianEnum {
}
