/*
 * Has no constants; every non-null name given to valueOf fails.
 */
package com.torneno.core.expr.portable.cdt;

public enum ControlPanelCustomPageScope implements AppianEnum {
}
