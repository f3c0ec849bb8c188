/*
 * Checks the optional image of an ApplicationHeaderLayout record and returns the record unchanged.
 * A null image is accepted; otherwise the image must be of an image kind, after which the document
 * image check runs with the opaque id driver.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

/**
 * Validates that the image of an ApplicationHeaderLayout, if given, is of an image kind.
 */
public class ApplicationHeaderLayoutValidator extends Validator {

  private static Set<String> COMPONENT_NAMES = Collections.singleton("ApplicationHeaderLayout");
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  public ApplicationHeaderLayoutValidator(OpaqueIdMakerDriver opaqueIdMakerDriver) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
  }

  @Override
  public Record validate(Record anyDisplayComponentToValidate, AppianScriptContext appianScriptContext) {
    // The image is read as a Variant; a stored value of another class would raise
    // ClassCastException here.
    Variant image = (Variant)anyDisplayComponentToValidate.get("image");
    validateImage(image, anyDisplayComponentToValidate);
    return anyDisplayComponentToValidate;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private void validateImage(Variant imageVariant, Record appHeader) {
    if (isNull(imageVariant)) {
      return;
    }
    if (!Validators.isImageKind(imageVariant)) {
      // failInvalidImageType always throws, so the document image check below only runs for image
      // kinds.
      failInvalidImageType(imageVariant, appHeader);
    }
    Validators.maybeValidateDocumentImage(imageVariant, opaqueIdMakerDriver);
  }

  private void failInvalidImageType(Value object, Record appHeader) {
    // The reported type name comes from the image's inner value, which must be a Record for this
    // cast to succeed.
    throw Validators.fail(
        ErrorCode.TYPE_VALIDATION_APPLICATION_HEADER_LAYOUT_INCLUDES_INVALID_TYPE,
        Validators.imageKindNames(),
        Validators.typeName((Record)object.getValue()));
  }
}
