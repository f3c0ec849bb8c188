package com.torneno.suiteapi.collaboration;

import com.torneno.services.ContextSensitiveSingletonService;

/**
 * The documents of the document management and their versions.
 */
public interface DocumentService extends ContextSensitiveSingletonService {
  /**
   * Stores a new document and returns it with its id.
   */
  Document createDocument(Document document);

  Document getDocument(Long id);

  /**
   * Stores the document as a new version of itself and returns that version.
   */
  Document createVersion(Document document);

  /**
   * The id of the document whose content object has the content id.
   */
  Long getDocumentIdForContentId(Long contentId);

  /**
   * Registers the document under a system name, such as an email template's.
   */
  void setSystemDocumentId(String systemName, Long documentId);
}
