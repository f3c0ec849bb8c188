package com.torneno.core.expr.portable.content;

import java.util.List;

/**
 * Gives the errors that the client reported while uploading documents.
 */
public interface FileUploadClientErrorsProvider {

  /**
   * @return the error messages for the given documents; empty when there are none
   */
  List<String> getClientErrors(List<Integer> documentIds);
}
