package com.torneno.expr.lor.records;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;

import java.util.List;

/**
 * Interface for a factory that can be used to create a
 * LiteralObjectReferenceTransformerProvider. Based on the object reference being transformed, a
 * different LiteralObjectReferenceTransformerProvider needs to be created.
 */
public interface LiteralObjectReferenceTransformerProviderFactory {
  /**
   * Choose by input: a decoded stored-form property, or a base UUID with relationship path.
   * forUnknownRecordType takes no reference data.
   */
  LiteralObjectReferenceTransformerProvider forStoredForm(
      LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedObjectProperty);

  LiteralObjectReferenceTransformerProvider forId(String baseUuid, List<String>  relationshipPath);

  LiteralObjectReferenceTransformerProvider forUnknownRecordType();
}
