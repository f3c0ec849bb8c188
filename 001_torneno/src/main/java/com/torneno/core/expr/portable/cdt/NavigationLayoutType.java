/*
 * TOPBAR is the only constant, at ordinal 0; the enum implements AppianEnum.
 */
package com.torneno.core.expr.portable.cdt;

public enum NavigationLayoutType implements AppianEnum {
    TOPBAR
}
