package com.torneno.suiteapi.content;

/**
 * Codes shared by the content service and its objects: how a name must be unique when content is
 * created, which version of a content object is meant, and the columns an update may change.
 */
public interface ContentConstants {
  /** No uniqueness check on the name. */
  Integer UNIQUE_NONE = 0;
  /** The name must be unique among the content of the same parent. */
  Integer UNIQUE_FOR_PARENT = 1;
  /** The name must be unique among the content of the same type. */
  Integer UNIQUE_FOR_TYPE = 2;

  /** The current version of a content object. */
  Integer VERSION_CURRENT = -1;

  Integer COLUMN_ID = 0;
  Integer COLUMN_NAME = 1;
  Integer COLUMN_ATTRIBUTES = 2;
}
