package com.torneno.type.refs;

/**
 * Converts record references, resolving the types of record identifiers through the type service.
 */
public interface RecordReferenceConverter {
}
