/*
 * Validates LinkField components: the links array must be present, and every entry must be
 * non-null with a non-null uri. The component is returned unchanged, and the label is placed in
 * each error message.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class LinkValidator extends Validator {

  private static Set<String> COMPONENT_NAMES = Collections.singleton("LinkField");

  @Override public Record validate(Record component, AppianScriptContext ctx) {
    String label = (String) component.get("label");
    Value<Record[]> links = component.getValue("links");
    validateLinksArray(links, label);
    return component;
  }

  @Override public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private void validateLinksArray(Value<Record[]> links, String label) {
    if (links.isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_LINK_NULL_LINK_ARRAY, new Object[]{label});
    }
    // The first bad entry stops the loop with an exception. An empty array passes, since the loop
    // never runs.
    for (Record link : links.getValue()) {
      if (null == link || link.isNull()) {
        throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_LINK_NULL_LINK, new Object[]{label});
      }
      // Check if uri is defined
      Value<String> uri = link.getValue("uri");
      if (uri.isNull()) {
        throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_LINK_NULL_URI, new Object[]{label});
      }
    }
  }
}
