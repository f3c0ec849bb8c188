package com.torneno.ac;

import com.torneno.suiteapi.collaboration.Document;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Stores the files of documents: each document's bytes are the file of its content in the content
 * service (a document's id is that of its content).
 */
public final class FileUploader {
  private FileUploader() {
  }

  /**
   * Writes the stream's bytes as the document's file, replacing the file of an earlier version.
   *
   * @param closeStream whether to close the stream once it is read
   */
  public static void uploadFile(InputStream in, Document document, boolean closeStream) throws IOException, AppianException {
    try {
      File file = getFile(document);
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        IOUtils.copy(in, out);
      }
    } finally {
      if (closeStream) {
        in.close();
      }
    }
  }

  /**
   * The file of the document's content.
   */
  public static File getFile(Document document) throws AppianException {
    return new File(ServiceLocator.getContentService(ServiceLocator.getAdministratorServiceContext())
        .getInternalFilename(document.getId()));
  }
}
