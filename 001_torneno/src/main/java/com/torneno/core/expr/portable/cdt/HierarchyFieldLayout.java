/*
 * Single constant TREE at ordinal 0, so values() has length 1; implements AppianEnum.
 */
package com.torneno.core.expr.portable.cdt;

public enum HierarchyFieldLayout implements AppianEnum {
    TREE
}
