/*
 * Declares no constants; every non-null name passed to valueOf fails.
 */
package com.torneno.core.expr.portable.cdt;

public enum ChoiceStyle implements AppianEnum {
}
