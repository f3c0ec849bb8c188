/*
 * Declares no constants; every non-null name given to valueOf fails.
 */
package com.torneno.core.expr.portable.cdt;

public enum CardLayoutHeight implements AppianEnum {
}
