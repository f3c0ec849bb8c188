/*
 * Has one constant, NORMAL, whose value() from AppianEnum is the text NORMAL.
 */
package com.torneno.core.expr.portable.cdt;

public enum ButtonWidgetStyle implements AppianEnum {
    NORMAL
}
