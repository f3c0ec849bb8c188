/*
 * Enum type implementing AppianEnum; it lists no constants, so values() is empty.
 */
package com.torneno.core.expr.portable.cdt;

public enum EventHistoryCollaborationCommentCardColor implements AppianEnum {
}
