package com.torneno.suiteapi.collaboration;

import com.torneno.services.ContextSensitiveSingletonService;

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
}
