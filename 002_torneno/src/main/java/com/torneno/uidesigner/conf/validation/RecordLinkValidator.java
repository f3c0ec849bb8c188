package com.torneno.uidesigner.conf.validation;

import com.torneno.record.ui.OpaqueUrlBuilder;

/**
 * Validates the record link components of an interface.
 */
public class RecordLinkValidator {
  private final OpaqueUrlBuilder opaqueUrlBuilder;

  public RecordLinkValidator(OpaqueUrlBuilder opaqueUrlBuilder) {
    this.opaqueUrlBuilder = opaqueUrlBuilder;
  }
}
