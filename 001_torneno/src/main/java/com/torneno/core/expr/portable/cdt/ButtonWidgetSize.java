/*
 * An empty enumeration; valueOf accepts no name.
 */
package com.torneno.core.expr.portable.cdt;

public enum ButtonWidgetSize implements AppianEnum {
}
