package com.torneno.type.config.xsd;

/**
 * Reads the XSD schemas of datatypes for the data type designer.
 */
public interface DatatypeXsdSchemaRetriever {
}
