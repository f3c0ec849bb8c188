package com.torneno.type.config.xsd;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.cdt.DatatypeXsdSchema;

import java.io.InputStream;

/**
 * Applies the changes made to the XSD schema of a datatype.
 */
public interface DatatypeXsdSchemaUpdateProcessor {

  /**
   * The XSD of the datatype as the edited schema names it; the caller closes the stream.
   */
  InputStream mergeDatatypeXsdSchemaChanges(DatatypeXsdSchema datatypeXsdSchema, Datatype datatype) throws AppianException;
}
