package com.torneno.uidesigner.conf.validation;

import com.torneno.record.ui.OpaqueUrlBuilder;

/**
 * Validates the process model link components of an interface.
 */
public class ProcessModelLinkValidator {
  private final OpaqueUrlBuilder opaqueUrlBuilder;

  public ProcessModelLinkValidator(OpaqueUrlBuilder opaqueUrlBuilder) {
    this.opaqueUrlBuilder = opaqueUrlBuilder;
  }
}
