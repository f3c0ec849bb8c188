/*
 * Declares a marker interface with no methods of its own.
 */
package com.torneno.rdbms.hb.track;

public interface RdbmsTxnMetadataService {
}
