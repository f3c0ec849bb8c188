package com.torneno.type.refs;

import javax.xml.namespace.QName;

/**
 * A reference to one record of a record type. Its id is the string form stored in values of type
 * Record Reference: the record type's uuid, the qualified name of the type of the record's
 * identifier and the identifier in its XSD lexical form, joined by "/", for example
 * "SYSTEM_RECORD_TYPE_USER/{http://www.w3.org/2001/XMLSchema}string/jsmith".
 */
public class RecordReferenceRefImpl {

  private static final String SEPARATOR = "/";

  private final RecordTypeRef recordTypeRef;
  private final QName identifierType;
  private final String identifierLexicalString;

  public RecordReferenceRefImpl(RecordTypeRef recordTypeRef, QName identifierType, String identifierLexicalString) {
    this.recordTypeRef = recordTypeRef;
    this.identifierType = identifierType;
    this.identifierLexicalString = identifierLexicalString;
  }

  public String getId() {
    return recordTypeRef.getUuid() + SEPARATOR + identifierType + SEPARATOR + identifierLexicalString;
  }
}
