package com.torneno.suiteapi.collaboration;

import com.torneno.services.ContextSensitiveSingletonService;
import com.torneno.suiteapi.common.ResultPage;

/**
 * The folders of the document management.
 */
public interface FolderService extends ContextSensitiveSingletonService {
  /**
   * Stores a new folder and returns its id.
   */
  Long createFolder(Folder folder);

  Folder getFolder(Long id);

  /**
   * The id of the folder whose content object has the content id.
   */
  Long getFolderIdForContentId(Long contentId);

  /**
   * The folder registered under the system name, such as indicator_image_folder_id.
   */
  Long getSystemFolderId(String systemName);

  void setSystemFolderId(String systemName, Long folderId);

  /**
   * A page of the folders directly in the parent, as Folder objects, sorted by the property and in
   * the order given; a count of -1 returns every folder from the start index.
   */
  ResultPage getChildFoldersPaging(Long parentFolderId, int startIndex, int batchSize, int sortProperty, int sortOrder);

  /**
   * The documents directly in the folder that have the name.
   */
  Document[] getDocumentsByName(Long folderId, String name);
}
