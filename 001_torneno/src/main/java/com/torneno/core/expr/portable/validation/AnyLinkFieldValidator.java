/*
 * Validates AnyLinkField records in three steps run in a fixed order: the label position is
 * checked against the AnyLinkField default, the links property is checked for null entries and
 * unsupported link types, and the align property is checked with Align.DEFAULT as its default. The
 * label and align steps return a possibly replaced record that is carried forward, so the record
 * returned by validate is the one produced by the align step.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.HasType;
import com.torneno.core.data.Nullable;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class AnyLinkFieldValidator extends Validator {

  private static Set<String> COMPONENT_NAMES = Collections.singleton("AnyLinkField");
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;
  private final HasLabelPositionValidator hasLabelPosition;
  private final CanonicalHasAlignValidator canHasAlign;

  public AnyLinkFieldValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator hasLabelPosition, CanonicalHasAlignValidator canHasAlign) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
    this.hasLabelPosition = hasLabelPosition;
    this.canHasAlign = canHasAlign;
  }

  @Override
  public Record validate(Record anyLinkFieldToValidate, AppianScriptContext appianScriptContext) {
    anyLinkFieldToValidate = validateLabelPosition(anyLinkFieldToValidate);
    validateLinks(anyLinkFieldToValidate);
    return validateAlign(anyLinkFieldToValidate);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Record validateLabelPosition(Record anyLinkField) {
    return hasLabelPosition.validate(anyLinkField, LabelPositions.ANYLINK_FIELD);
  }

  private void validateLinks(Record anyLink) {
    // A fresh links checker is built on each call around the shared opaque id driver, and the
    // nested class below supplies the property name and failure hooks it uses.
    new AnyLinkFieldValidatorLinks(opaqueIdMakerDriver).validateLinks(anyLink);
  }

  private static final class AnyLinkFieldValidatorLinks extends LinksValidatorTemplate {
    private AnyLinkFieldValidatorLinks(OpaqueIdMakerDriver opaqueIdMakerDriver) {
      super(opaqueIdMakerDriver);
    }

    @Override
    String linksPropertyName() {
      return "links";
    }

    @Override
    void failLinkNull(Record anyLink) {
      // Any null element in links fails the whole component, reported with its label.
      throw Validators.fail(ErrorCode.TYPE_VALIDATION_ANYLINK_LINKS_INCLUDES_NULL, Validators.label(anyLink));
    }

    @Override
    <T extends HasType & Nullable> void failInvalidLinkType(T link, int index, Record anyLink) {
      // The error names the accepted link kinds, the offending type and its position in the links
      // array.
      throw Validators.fail(ErrorCode.TYPE_VALIDATION_ANYLINK_INVALID_LINK_TYPE, Validators.label(anyLink),
          Validators.linkKindNames(), Validators.typeName(link), index);
    }

    @Override
    public String toString() {
      return "AnyLinkField.links";
    }
  }

  private Record validateAlign(Record record) {
    return canHasAlign.validate(record, Align.DEFAULT);
  }

  @Override
  public String toString() {
    return "AnyLinkField";
  }
}
