/*
 * Reads data values by Id within a context Value, either one id with optional query ids, or many
 * ids under an optional recommended size limit.
 */
package com.torneno.core.services;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public interface CoreAccess {
	static final boolean getData$UPDATES = false;
	Value getData(final Value context, final Id id, final Value... queryOnIds);

	Value[] getData(final Value context, final Id[] ids, final Integer recommendedSizeLimitInBytes);

	Value[] getData(final Value context, final Set<Id> ids, final Integer recommendedSizeLimitInBytes);
}
