package com.torneno.core.expr.portable;

/**
 * Resolves no record names: every UUID lookup returns null.
 */
public class MinimalRecordTypeFacade implements PortableRecordTypeFacade {

  @Override
  public String getRecordNameByUuid(String targetUuid) {
    return null;
  }

}
