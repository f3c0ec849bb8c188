/*
 * Hands out one transformer per kind of record-related literal reference, each built from the
 * record type UUID plus the identifiers that kind needs; field-based kinds also take the
 * relationship path. Field, field properties and search snippets kinds return the field-reference
 * transformer type, while field metadata returns the metadata subtype that adds an interface UUID
 * and the field's stored form.
 */
package com.torneno.expr.lor.records;

import java.util.List;

/**
 * Interface for all providers of the transformers for different kinds of records related literal
 * object references.
 */
public interface LiteralObjectReferenceTransformerProvider {
  LiteralObjectReferenceTransformer getRecordTypeReferenceTransformer(
      String recordTypeUuid);

  LiteralObjectReferenceTransformer getRecordActionReferenceTransformer(
      String recordTypeUuid, String recordActionUuid);

  LiteralObjectReferenceTransformer getUserFilterReferenceTransformer(
      String recordTypeUuid, String userFilterUuid);

  LiteralRecordFieldReferenceTransformer getRecordFieldReferenceTransformer(
      String recordTypeUuid, String recordFieldIdentifier, List<String> relationshipPath);

  LiteralRecordFieldMetadataTransformer getRecordFieldMetadataReferenceTransformer(
      String recordTypeUuid, String recordFieldIdentifier, String recordFieldMetadataUuid,
      List<String> relationshipPath);


  /**
   * Properties references get a plain field-reference transformer, not the metadata subtype, so no
   * interface UUID is exposed for them.
   */
  LiteralRecordFieldReferenceTransformer getRecordFieldPropertiesReferenceTransformer(
      String recordTypeUuid, String recordFieldIdentifier, String recordFieldPropertiesUuid,
      List<String> relationshipPath);

  LiteralObjectReferenceTransformer getRecordRelationshipReferenceTransformer(
      String recordTypeUuid, String recordRelationshipUuid, List<String> relationshipPath);


  LiteralRecordFieldReferenceTransformer getRecordSearchSnippetsReferenceTransformer(
      String recordTypeUuid, String recordFieldIdentifier, String recordFieldUuid,
      List<String> relationshipPath);
}
