/*
 * One constant, BLUE, at ordinal 0, so values() has length 1; implements AppianEnum.
 */
package com.torneno.core.expr.portable.cdt;

public enum NewsEventIconColor implements AppianEnum {
    BLUE
}
