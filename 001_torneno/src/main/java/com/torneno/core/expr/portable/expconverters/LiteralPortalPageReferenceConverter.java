/*
 * Writes a portal page reference as expression text. It passes the owning portal's uuid and name,
 * the literal segment "pages", and the page's own uuid and url stub to the shared display-text
 * helper, under the portal reference domain.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.PortalPageReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class LiteralPortalPageReferenceConverter extends ExpressionWriter {

  @Override
  public String convert(
      Type type,
      Object value,
      Value expressionValue,
      int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters,
      AppianScriptContext context,
      Type forcedCastType) {

    PortalPageReference portalPageReference = (PortalPageReference) value;

    // A null reference yields null instead of text. Any other non-PortalPageReference value fails
    // the cast above with a ClassCastException.
    return portalPageReference == null ? null : LiteralObjectReferenceConverterUtils.getDisplayText(Domain.PORTAL_REFERENCE,
        portalPageReference.getPortalUuid(),
        portalPageReference.getPortalName(),
        "pages",
        portalPageReference.getUuid(),
        portalPageReference.getUrlStub());
  }
}
