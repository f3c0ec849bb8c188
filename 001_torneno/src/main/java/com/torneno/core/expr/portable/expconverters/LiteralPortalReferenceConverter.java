/*
 * Writes a portal reference as expression text by giving the portal's uuid and name to the shared
 * display-text helper under the portal reference domain, with no sub-segment.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.PortalReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * Converter for converting a portal reference to an expression.
 */
public class LiteralPortalReferenceConverter extends ExpressionWriter {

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

    PortalReference portalReference = (PortalReference) value;

    // Null input yields null. This three-argument form takes no segment, page uuid or stub, unlike
    // the page converter's six-argument form.
    return portalReference == null ? null : LiteralObjectReferenceConverterUtils.getDisplayText(Domain.PORTAL_REFERENCE, portalReference.getUuid(), portalReference.getName());
  }

}
