package com.torneno.core.data;

import java.io.Serializable;

/**
 * One piece of metadata attached to a record field: its type (such as a validation), and either an
 * expression or the uuid of the design object that supplies it.
 */
public class RecordFieldMetadata implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Long id;
  private final String uuid;
  private final Long metaDataType;
  private final String metaDataObjectUuid;
  private final String metaDataExpression;
  private final String recordFieldUuid;

  public RecordFieldMetadata(Long id, String uuid, Long metaDataType, String metaDataObjectUuid,
      String metaDataExpression, String recordFieldUuid) {
    this.id = id;
    this.uuid = uuid;
    this.metaDataType = metaDataType;
    this.metaDataObjectUuid = metaDataObjectUuid;
    this.metaDataExpression = metaDataExpression;
    this.recordFieldUuid = recordFieldUuid;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public Long getMetaDataType() {
    return metaDataType;
  }

  public String getMetaDataObjectUuid() {
    return metaDataObjectUuid;
  }

  public String getMetaDataExpression() {
    return metaDataExpression;
  }

  public String getRecordFieldUuid() {
    return recordFieldUuid;
  }
}
