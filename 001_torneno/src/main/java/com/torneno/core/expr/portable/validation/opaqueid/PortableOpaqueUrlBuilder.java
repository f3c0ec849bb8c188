package com.torneno.core.expr.portable.validation.opaqueid;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Interface for opaque ID
 * Implementations own the logic needed to determine how IDs are exposed
 * to the client platform.
 *
 */
public interface PortableOpaqueUrlBuilder {

  String makeTaskIdOpaque(long taskId) throws Exception;

  String makeProcessModelIdOpaque(Long processModelId) throws Exception;

  String makeContentIdOpaque(Long contentId, Integer contentVersion) throws Exception;

  /**
   * Turns any exception, checked or runtime, into an AppianRuntimeException with the content-id
   * error code and the original message as argument.
   */
  default String makeContentIdOpaqueWithRuntimeException(Long contentId, Integer contentVersion) {
    try {
      return this.makeContentIdOpaque(contentId, contentVersion);  
    } catch (Exception e) {
      throw new AppianRuntimeException(ErrorCode.OPAQUE_URL_BUILDER_ERROR_OPAQUING_CONTENT_ID, new Object[] { e.getMessage() });
    }
  }
}
