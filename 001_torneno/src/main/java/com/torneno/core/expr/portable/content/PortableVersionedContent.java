package com.torneno.core.expr.portable.content;

/**
 * The latest version of one document: its version number, uuid and parent folder.
 */
public interface PortableVersionedContent {

  Integer getLatestVersionId();

  String getUuid();

  Long getParentId();
}
