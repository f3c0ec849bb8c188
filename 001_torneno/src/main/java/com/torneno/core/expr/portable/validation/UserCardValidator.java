/*
 * Replaces the avatar of a UserCard record with the record returned by
 * OpaqueIdMakerDriver.makeAndSaveDocumentImageOpaqueId. That driver call also makes and saves an
 * opaque id for the image, which is not used here.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;

import java.util.Collections;
import java.util.Set;

public class UserCardValidator extends Validator {

  static private Set<String> COMPONENT_NAMES = Collections.singleton("UserCard");

  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public UserCardValidator(final OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }

  @Override
  public Record validate(final Record in, final AppianScriptContext evalContext) {
    // The avatar field is cast to Record, and a missing avatar is passed to the driver as null.
    final Record avatar = (Record)in.get("avatar");
    final OpaqueIdMakerDriver.RecordAndOpaqueId recordAndOpaqueId = opaqueIdMakerDriver.makeAndSaveDocumentImageOpaqueId(avatar);
    // The record returned by setStorage, not the input, is this validator's result.
    return in.setStorage("avatar", recordAndOpaqueId.getRecord());
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

}
