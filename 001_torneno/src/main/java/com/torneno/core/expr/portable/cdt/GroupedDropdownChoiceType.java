/*
 * An AppianEnum with no constants; valueOf rejects every non-null name.
 */
package com.torneno.core.expr.portable.cdt;

public enum GroupedDropdownChoiceType implements AppianEnum {
}
