package com.torneno.record.ui;

import java.util.Objects;

/**
 * Identifies a version of a design object by the kind of object, its uuid and its version number.
 */
public class ContentUuidWithType {

  /**
   * The kinds of design object that are addressed by uuid.
   */
  public enum ContentType {
    INTERFACE,
    RULE,
    RECORD,
    APPLICATION,
    DATATYPE
  }

  private final ContentType contentType;
  private final String contentUuid;
  private final Integer versionId;

  public ContentUuidWithType(ContentType contentType, String contentUuid, Integer versionId) {
    this.contentType = contentType;
    this.contentUuid = contentUuid;
    this.versionId = versionId;
  }

  public ContentType getContentType() {
    return contentType;
  }

  public String getContentUuid() {
    return contentUuid;
  }

  public Integer getVersionId() {
    return versionId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ContentUuidWithType)) {
      return false;
    }
    ContentUuidWithType other = (ContentUuidWithType) o;
    return contentType == other.contentType && Objects.equals(contentUuid, other.contentUuid)
        && Objects.equals(versionId, other.versionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(contentType, contentUuid, versionId);
  }

  @Override
  public String toString() {
    return contentType + ":" + contentUuid + ":" + versionId;
  }
}
