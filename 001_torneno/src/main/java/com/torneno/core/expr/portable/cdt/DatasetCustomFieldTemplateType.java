/*
 * An empty enumeration: values() returns an empty array.
 */
package com.torneno.core.expr.portable.cdt;

public enum DatasetCustomFieldTemplateType implements AppianEnum {
}
