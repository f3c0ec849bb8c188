/*
 * Implements UriTemplateScanner over four collaborators passed to its constructor: the type
 * service, the record type service, the record service and the opaque URL builder. Each is held in
 * a final field, so it is set exactly once and cannot be swapped after construction.
 */
package com.torneno.uritemplates;

import com.torneno.record.data.RecordService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.ui.OpaqueUrlBuilder;
import com.torneno.suiteapi.type.TypeService;

public class UriTemplateScannerImpl implements UriTemplateScanner {
  private final TypeService typeService;
  private final RecordTypeService recordTypeService;
  private final RecordService recordService;
  private final OpaqueUrlBuilder opaqueUrlBuilder;

  public UriTemplateScannerImpl(TypeService typeService, RecordTypeService recordTypeService, RecordService recordService, OpaqueUrlBuilder opaqueUrlBuilder) {
    this.typeService = typeService;
    this.recordTypeService = recordTypeService;
    this.recordService = recordService;
    this.opaqueUrlBuilder = opaqueUrlBuilder;
  }
}
