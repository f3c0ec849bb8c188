package com.torneno.type.external.config;

/**
 * An entity of a data store: a datatype stored in a table.
 */
public interface Entity {
}
