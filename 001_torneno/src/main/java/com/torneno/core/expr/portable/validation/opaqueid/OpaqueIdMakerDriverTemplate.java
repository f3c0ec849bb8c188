package com.torneno.core.expr.portable.validation.opaqueid;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * What {@link OpaqueIdMakerDriver} needs from one kind of id: how to make it opaque, the error to
 * give when that fails, and the attribute to save it under.
 */
public interface OpaqueIdMakerDriverTemplate {
  String makeOpaqueId() throws Exception;

  ErrorCode operationFailure();

  OpaqueIdAttribute saveAttributeId();
}
