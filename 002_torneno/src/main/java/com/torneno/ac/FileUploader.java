package com.torneno.ac;

import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.collaboration.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Stores the files of documents in the document store, the folder _admin/documents under the base
 * path of the installation, one file a document named after its id and extension.
 */
public final class FileUploader {
  private FileUploader() {
  }

  /**
   * Writes the stream's bytes as the document's file, replacing the file of an earlier version.
   *
   * @param closeStream whether to close the stream once it is read
   */
  public static void uploadFile(InputStream in, Document document, boolean closeStream) throws IOException {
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
   * The file of the document in the document store.
   */
  public static File getFile(Document document) {
    SuiteConfiguration suiteConfiguration = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    return new File(new File(suiteConfiguration.getBasePath(), "_admin/documents"),
        document.getId() + (document.getExtension() == null ? "" : "." + document.getExtension()));
  }
}
