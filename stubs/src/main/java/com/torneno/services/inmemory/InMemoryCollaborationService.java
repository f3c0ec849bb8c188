package com.torneno.services.inmemory;

import com.torneno.suiteapi.collaboration.Document;
import com.torneno.suiteapi.collaboration.DocumentService;
import com.torneno.suiteapi.collaboration.Folder;
import com.torneno.suiteapi.collaboration.FolderService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the engines' services, which are not rebuilt here: a plain in-memory form that
 * lets the server's code run.
 *
 * The folders and documents of the document management, held in memory. Each is also a content
 * object of the content service, under the same id: a folder is found by its uuid there, and a
 * document's bytes are the file of its content. It starts with the folders an installation ships:
 * the system knowledge center, the user pictures folder (which also holds the indicator images)
 * and the system reports folder.
 */
public class InMemoryCollaborationService implements FolderService, DocumentService {
  private static final Integer KNOWLEDGE_CENTER = 2;
  private static final Integer FOLDER = 4;
  private static final Integer DOCUMENT = 16;

  private final ContentService contentService;
  private final Map<Long, Folder> folders = new ConcurrentHashMap<Long, Folder>();
  private final Map<Long, Document> documents = new ConcurrentHashMap<Long, Document>();
  private final Map<String, Long> systemFolderIds = new ConcurrentHashMap<String, Long>();
  private final Map<String, Long> systemDocumentIds = new ConcurrentHashMap<String, Long>();

  public InMemoryCollaborationService(ContentService contentService) {
    this.contentService = contentService;
    com.torneno.suiteapi.content.Folder knowledgeCenter = new com.torneno.suiteapi.content.Folder(KNOWLEDGE_CENTER);
    knowledgeCenter.setName("System Knowledge Center");
    Long knowledgeCenterId = create(knowledgeCenter);
    Long userPictures = createFolder(systemFolder("User Pictures", "SYSTEM_FOLDER_USER_PICTURES", knowledgeCenterId));
    setSystemFolderId("indicator_image_folder_id", userPictures);
    setSystemFolderId("system_report_folder_id", createFolder(systemFolder("System Reports", null, knowledgeCenterId)));
  }

  private static Folder systemFolder(String name, String uuid, Long knowledgeCenterId) {
    Folder folder = new Folder();
    folder.setName(name);
    folder.setUuid(uuid);
    folder.setKnowledgeCenterId(knowledgeCenterId);
    return folder;
  }

  private Long create(com.torneno.suiteapi.content.Content content) {
    try {
      return contentService.create(content, ContentService.UNIQUE_NONE);
    } catch (AppianException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A folder without a parent folder is at the top of its knowledge center; a folder in another
   * takes that one's knowledge center.
   */
  @Override
  public Long createFolder(Folder folder) {
    Folder parent = folder.getParentFolderId() == null ? null : folders.get(folder.getParentFolderId());
    if (parent != null) {
      folder.setKnowledgeCenterId(parent.getKnowledgeCenterId());
    }
    com.torneno.suiteapi.content.Folder content = new com.torneno.suiteapi.content.Folder(FOLDER);
    content.setName(folder.getName());
    content.setUuid(folder.getUuid());
    content.setParent(parent != null ? parent.getId() : folder.getKnowledgeCenterId());
    folder.setId(create(content));
    folders.put(folder.getId(), folder);
    return folder.getId();
  }

  @Override
  public Folder getFolder(Long id) {
    return folders.get(id);
  }

  @Override
  public Long getFolderIdForContentId(Long contentId) {
    return contentId != null && folders.containsKey(contentId) ? contentId : null;
  }

  @Override
  public Long getSystemFolderId(String systemName) {
    return systemFolderIds.get(systemName);
  }

  @Override
  public void setSystemFolderId(String systemName, Long folderId) {
    systemFolderIds.put(systemName, folderId);
  }

  /**
   * The folders sort by name whatever the property asked for.
   */
  @Override
  public ResultPage getChildFoldersPaging(Long parentFolderId, int startIndex, int batchSize, int sortProperty, int sortOrder) {
    List<Folder> children = new ArrayList<Folder>();
    for (Folder folder : folders.values()) {
      if (Objects.equals(folder.getParentFolderId(), parentFolderId)) {
        children.add(folder);
      }
    }
    children.sort((a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName())));
    if (sortOrder == Constants.SORT_ORDER_DESCENDING) {
      Collections.reverse(children);
    }
    int end = batchSize < 0 ? children.size() : Math.min(children.size(), startIndex + batchSize);
    List<Folder> page = startIndex >= end ? Collections.<Folder>emptyList() : children.subList(startIndex, end);
    return new ResultPage(page.toArray(new Folder[page.size()]), children.size());
  }

  @Override
  public Document[] getDocumentsByName(Long folderId, String name) {
    List<Document> found = new ArrayList<Document>();
    for (Document document : documents.values()) {
      if (Objects.equals(document.getFolderId(), folderId) && Objects.equals(document.getName(), name)) {
        found.add(document);
      }
    }
    return found.toArray(new Document[found.size()]);
  }

  @Override
  public Document createDocument(Document document) {
    com.torneno.suiteapi.knowledge.Document content = new com.torneno.suiteapi.knowledge.Document(DOCUMENT);
    content.setUuid(document.getUuid());
    describe(content, document);
    document.setId(create(content));
    content.setCurrentContentId(document.getId());
    content.setNumberOfVersions(1);
    documents.put(document.getId(), document);
    return document;
  }

  private static void describe(com.torneno.suiteapi.knowledge.Document content, Document document) {
    content.setName(document.getName());
    content.setParent(document.getFolderId());
    content.setExtension(document.getExtension());
  }

  @Override
  public Document getDocument(Long id) {
    return documents.get(id);
  }

  /**
   * The new version keeps the document's id and content id; its bytes replace the earlier ones.
   */
  @Override
  public Document createVersion(Document document) {
    try {
      com.torneno.suiteapi.knowledge.Document content = (com.torneno.suiteapi.knowledge.Document) contentService
          .getVersion(document.getId(), ContentService.VERSION_CURRENT);
      describe(content, document);
      content.setNumberOfVersions(content.getNumberOfVersions() + 1);
      contentService.createVersion(content, ContentService.UNIQUE_NONE);
    } catch (AppianException e) {
      throw new IllegalStateException(e);
    }
    documents.put(document.getId(), document);
    return document;
  }

  @Override
  public Long getDocumentIdForContentId(Long contentId) {
    return contentId != null && documents.containsKey(contentId) ? contentId : null;
  }

  @Override
  public void setSystemDocumentId(String systemName, Long documentId) {
    systemDocumentIds.put(systemName, documentId);
  }
}
