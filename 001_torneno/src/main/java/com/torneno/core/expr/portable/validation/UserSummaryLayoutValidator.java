/*
 * Replaces the cover of a UserSummaryLayout record with the record returned by
 * OpaqueIdMakerDriver.makeAndSaveDocumentImageOpaqueId. That driver call also makes and saves an
 * opaque id for the image, which is not used here.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;

import java.util.Collections;
import java.util.Set;

public class UserSummaryLayoutValidator extends Validator {

  static private Set<String> COMPONENT_NAMES = Collections.singleton("UserSummaryLayout");

  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public UserSummaryLayoutValidator(final OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }

  @Override
  public Record validate(final Record r, final AppianScriptContext evalContext) {
    // The cover field is cast to Record, and a missing cover is passed to the driver as null.
    final Record cover = (Record)r.get("cover");
    final OpaqueIdMakerDriver.RecordAndOpaqueId recordAndOpaqueId = opaqueIdMakerDriver.makeAndSaveDocumentImageOpaqueId(cover);
    // The record returned by setStorage, not the input, is this validator's result.
    return r.setStorage("cover", recordAndOpaqueId.getRecord());
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

}
