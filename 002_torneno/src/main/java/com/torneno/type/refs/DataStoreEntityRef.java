package com.torneno.type.refs;

/**
 * A reference to an entity of a data store, by its id and its uuid.
 */
public interface DataStoreEntityRef extends Ref<String, String> {
}
