package com.torneno.expr.lor.records;

/**
 * The LiteralRecordFieldMetadataTransformer has an additional transformer meant to capture interfaceUuid needed to
 * obtain value in LiteralRecordFieldMetadataCall
 */
public interface LiteralRecordFieldMetadataTransformer extends LiteralRecordFieldReferenceTransformer{
  /**
   * These extra accessors are needed only by field metadata references and their calls.
   */
  String getRecordFieldMetaDataInterfaceUuid();
  String getRecordFieldStoredForm();
}
