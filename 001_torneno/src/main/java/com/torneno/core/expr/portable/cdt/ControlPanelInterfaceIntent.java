/*
 * An enumeration with no constants; values() has length zero.
 */
package com.torneno.core.expr.portable.cdt;

public enum ControlPanelInterfaceIntent implements AppianEnum {
}
