/*
 * Validates ImageWrapper components: when the image field holds a value, the whole record is
 * passed to the document-image opaque id maker, and the record it returns replaces the input;
 * otherwise the input passes through untouched.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.validation.opaqueid.DocumentImageOpaqueIdMaker;

import java.util.Collections;
import java.util.Set;

public class ImageWrapperValidator extends Validator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("ImageWrapper");

  private final DocumentImageOpaqueIdMaker documentImageOpaqueIdMaker;

  public ImageWrapperValidator(DocumentImageOpaqueIdMaker documentImageOpaqueIdMaker) {
    this.documentImageOpaqueIdMaker = documentImageOpaqueIdMaker;
  }

  @Override
  public Record validate(Record input, AppianScriptContext context) {
    Value<Variant> image = input.getValue("image");
    // A null image needs no opaque id, so the record is returned as is and the maker is never
    // called.
    if (Value.isNull(image)) {
      return input;
    }
    return documentImageOpaqueIdMaker.populateOpaqueId(input);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

}
