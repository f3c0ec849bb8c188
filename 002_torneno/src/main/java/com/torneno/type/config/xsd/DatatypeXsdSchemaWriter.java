package com.torneno.type.config.xsd;

/**
 * Saves the XSD schemas of datatypes edited in the data type designer.
 */
public interface DatatypeXsdSchemaWriter {
}
