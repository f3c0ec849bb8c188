/*
 * Writes a site reference as expression text by giving the site's uuid and name to the shared
 * display-text helper under the site reference domain.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.SiteReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class LiteralSiteReferenceConverter extends ExpressionWriter {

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

    SiteReference siteReference = (SiteReference) value;

    // Null input yields null. No segment or page arguments are passed, so only the site itself is
    // referenced.
    return siteReference == null ? null : LiteralObjectReferenceConverterUtils.getDisplayText(Domain.SITE_REFERENCE, siteReference.getUuid(), siteReference.getName());
  }

}
