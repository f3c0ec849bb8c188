/*
 * An empty enumeration, so there is no constant whose value() could be read.
 */
package com.torneno.core.expr.portable.cdt;

public enum AggregationFunction implements AppianEnum {
}
