/*
 * Has no constants, so values() is empty.
 */
package com.torneno.core.expr.portable.cdt;

public enum DecisionInputRestrictionType implements AppianEnum {
}
