/*
 * Adds a terminal record type validity check to the general reference transformer.
 */
package com.torneno.expr.lor.records;

public interface LiteralRecordFieldReferenceTransformer extends LiteralObjectReferenceTransformer {

  boolean isTerminalRecordTypeValid();
}
