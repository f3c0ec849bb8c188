package com.torneno.type.refs;

import com.torneno.type.ExtendedDataTypeProvider;

/**
 * The record reference converter of the server, over its type service.
 */
public class RecordReferenceConverterImpl implements RecordReferenceConverter {

  private final ExtendedDataTypeProvider typeProvider;

  public RecordReferenceConverterImpl(ExtendedDataTypeProvider typeProvider) {
    this.typeProvider = typeProvider;
  }
}
