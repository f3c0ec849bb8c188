/*
 * Implements RdbmsTxnMetadataService over a RdbmsTxnMetadataDao and an ExtendedDataTypeProvider,
 * both given to the constructor and kept in final fields.
 */
package com.torneno.rdbms.hb.track;

import com.torneno.type.ExtendedDataTypeProvider;

public class RdbmsTxnMetadataServiceDatatypeImpl implements RdbmsTxnMetadataService {
  private final RdbmsTxnMetadataDao rdbmsTxnMetadataDao;
  private final ExtendedDataTypeProvider dtp;

  public RdbmsTxnMetadataServiceDatatypeImpl(RdbmsTxnMetadataDao rdbmsTxnMetadataDao, ExtendedDataTypeProvider dtp) {
    this.rdbmsTxnMetadataDao = rdbmsTxnMetadataDao;
    this.dtp = dtp;
  }
}
