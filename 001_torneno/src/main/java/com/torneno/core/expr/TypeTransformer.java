/*
 * Declares two transformType operations on an identifier and its token; the second also takes a
 * DatatypeMapper. Both return a boolean.
 */
package com.torneno.core.expr;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Transforms the type referenced by an identifier.
 */
public interface TypeTransformer {

  public boolean transformType(Id tree, TokenText token, TypeTransformation transformation, TokenCollection metadataTokens, Set<QName> schemaVariables);

  public boolean transformType(Id tree, TokenText token, TypeTransformation transformation, DatatypeMapper datatypeMapper, TokenCollection metadataTokens, Set<QName> schemaVariables);
}
