package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

/**
 * The content repository: creates, finds, updates and deletes content objects.
 */
public interface ContentService extends ContentConstants {

  /**
   * The id of the content with the unique identifier, or null.
   */
  Long getIdByUuid(String uuid);

  /**
   * Stores new content and returns its id.
   *
   * @param unique one of the UNIQUE_ codes
   */
  Long create(Content content, Integer unique) throws AppianException;

  /**
   * The children of the content that the filter accepts, starting at the given index.
   */
  Content[] getChildren(Long id, ContentFilter filter, Integer startIndex) throws AppianException;

  /**
   * Stores the given columns (COLUMN_ codes) of the content.
   */
  void updateFields(Content content, Integer[] columns, Integer unique) throws AppianException;

  /**
   * Deletes the content; with archive, keeps it in the archive instead.
   */
  void delete(Long id, Boolean archive) throws AppianException;

  /**
   * One page of the children of the content, every version of each, that the filter accepts: from
   * startIndex on, at most batchSize of them, sorted by the column (a COLUMN_ code) in the order
   * (a Constants.SORT_ORDER_ code).
   */
  ResultPage getAllChildrenAndVersionsPaging(Long id, ContentFilter filter, int startIndex, int batchSize, Integer sort,
      int order) throws AppianException;

  /**
   * Stores the given columns (COLUMN_ codes) of one version of the content.
   */
  void updateVersionFields(Content content, Integer versionId, Integer[] columns, Integer unique) throws AppianException;

  /**
   * The version (or VERSION_CURRENT) of the content with the unique identifier.
   */
  Content getVersion(String uuid, Integer versionId) throws AppianException;

  /**
   * The file that holds the bytes of the content.
   */
  String getInternalFilename(Long id) throws AppianException;

  /**
   * The given version (a version id, or VERSION_CURRENT) of the content.
   */
  Content getVersion(Long id, Integer versionId) throws AppianException;

  /**
   * Whether the caller may change the content.
   */
  boolean canEdit(Long id) throws AppianException;

  /**
   * The id of the content found by following the path of names ("/a/b") down from the content.
   */
  Long getIdByPath(Long id, String path) throws InvalidContentException;

  /**
   * Stores the content as a new version of the content with its id.
   *
   * @param unique one of the UNIQUE_ codes
   */
  Approval createVersion(Content content, Integer unique) throws AppianException;

  /**
   * Moves the content into another parent.
   */
  void move(Long id, Long newParent) throws AppianException;

  /**
   * Who holds which role on the content; with inherited, also the roles it takes from its parents.
   */
  ContentRoleMap getRoleMap(Long id, boolean inherited) throws AppianException;
}
