package com.torneno.type.refs;

/**
 * A reference to a record type, by its id and its uuid.
 */
public interface RecordTypeRef extends Ref<Long, String> {
}
