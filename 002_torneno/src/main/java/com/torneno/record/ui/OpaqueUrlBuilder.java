package com.torneno.record.ui;

import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;

/**
 * Turns ids into opaque text for urls, and opaque text back into ids.
 */
public interface OpaqueUrlBuilder extends PortableOpaqueUrlBuilder {

  String makeContentUuidWithTypeOpaque(ContentUuidWithType contentUuidWithType) throws Exception;

  ContentUuidWithType makeContentUuidWithTypeTransparent(String opaqueId) throws Exception;

  OpaqueUrlBuilderImpl.ContentIdentifierTuple makeContentUrlTransparent(String opaqueId) throws Exception;
}
