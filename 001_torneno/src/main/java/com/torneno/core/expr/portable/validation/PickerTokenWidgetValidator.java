/*
 * Gives the image of a PickerTokenWidget record its opaque id by way of the
 * DocumentImageOpaqueIdMaker supplied at construction. A record whose image is null comes back
 * untouched.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.validation.opaqueid.DocumentImageOpaqueIdMaker;

import java.util.Collections;
import java.util.Set;

/**
 * Validates a picker token by filling the opaque id of its image.
 */
public class PickerTokenWidgetValidator extends Validator {

  private static Set<String> COMPONENT_NAMES = Collections.singleton("PickerTokenWidget");

  private final DocumentImageOpaqueIdMaker documentImageOpaqueIdMaker;

  public PickerTokenWidgetValidator(DocumentImageOpaqueIdMaker documentImageOpaqueIdMaker) {
    this.documentImageOpaqueIdMaker = documentImageOpaqueIdMaker;
  }

  @Override
  public Record validate(Record record, AppianScriptContext context) {
    // Read under the attribute name image; a null image, as Value.isNull reports it, ends
    // validation early with the original record and no call to the maker.
    Value<Variant> image = record.getValue("image");
    if (Value.isNull(image)) {
      return record;
    }
    // The whole record goes to the maker, and its returned record becomes the result, so any
    // change to the record is made there.
    return documentImageOpaqueIdMaker.populateOpaqueId(record);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  @Override
  public String toString() {
    return PickerTokenWidgetValidator.class.getSimpleName();
  }
}
