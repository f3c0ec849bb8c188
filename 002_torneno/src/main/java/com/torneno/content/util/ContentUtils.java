package com.torneno.content.util;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Helpers over the content service for documents.
 */
public final class ContentUtils {
  private ContentUtils() {
  }

  /**
   * Makes the stream's bytes the current version of the document: they are written to the file of
   * its current content, and the document's name is stored again under the uniqueness rule. The
   * stream is closed.
   *
   * @param unique one of the UNIQUE_ codes
   */
  public static Document createDocumentVersion(Document document, InputStream in, Integer unique, ContentService cs)
      throws AppianException, IOException {
    try {
      File file = new File(cs.getInternalFilename(document.getCurrentContentId()));
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        IOUtils.copy(in, out);
      }
    } finally {
      in.close();
    }
    cs.updateFields(document, new Integer[] {ContentService.COLUMN_NAME}, unique);
    return document;
  }

  /**
   * The current version of the uploaded document of the id, whose extension must be one of the
   * given ones (compared ignoring case), with the file of its current content.
   *
   * @throws InvalidContentException when the content is no document or has another extension
   */
  public static Document retrieveUploadedDocument(Long id, String[] extensions, ContentService cs)
      throws AppianException {
    Content content = cs.getVersion(id, ContentService.VERSION_CURRENT);
    if (!(content instanceof Document)) {
      throw new InvalidContentException("The content " + id + " is not a document");
    }
    Document document = (Document) content;
    boolean allowed = false;
    for (String extension : extensions) {
      allowed |= extension.equalsIgnoreCase(document.getExtension());
    }
    if (!allowed) {
      throw new InvalidContentException("The document " + id + " has the extension " + document.getExtension() +
          ", expected one of " + String.join(", ", extensions));
    }
    Long contentId = document.getCurrentContentId() != null ? document.getCurrentContentId() : id;
    document.setInternalFilename(cs.getInternalFilename(contentId));
    return document;
  }
}
