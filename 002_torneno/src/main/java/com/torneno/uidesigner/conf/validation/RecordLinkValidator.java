package com.torneno.uidesigner.conf.validation;

import com.torneno.record.ui.OpaqueUrlBuilder;

public class RecordLinkValidator {
  private final OpaqueUrlBuilder opaqueUrlBuilder;

  public RecordLinkValidator(OpaqueUrlBuilder opaqueUrlBuilder) {
    this.opaqueUrlBuilder = opaqueUrlBuilder;
  }
}
