/*
 * An enumeration with no constants and therefore no value() text.
 */
package com.torneno.core.expr.portable.cdt;

public enum ChoiceSpacing implements AppianEnum {
}
