package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;

import java.util.List;

/**
 * Simplified Index of Record representation as a map
 */
public interface IndexOfRecordMap {

	/**
	 * the uuid
	 */
	String getUuid();

	/**
	 * the associated record type's uuid
	 */
	String getRecordTypeUuid();

	/**
	 * the relationship path uuids
	 */
	List<String> getRelationshipPath();

	/**
	 * the storage key
	 */
	String getStorageKey();

	/**
	 * Top most type
	 */
	public Type getTopType();

	/**
	 * the name (for sorting)
	 */
	String getName();

	/**
	 * Returns the map as a Value
	 */
	Value getAsValue();

	/**
	 * Used to get the list of index keys for an index of record.
	 */
	List<Value> getKIndices() throws InsufficientPrivilegesException;

}
