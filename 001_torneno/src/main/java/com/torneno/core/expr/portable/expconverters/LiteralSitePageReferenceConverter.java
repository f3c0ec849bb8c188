/*
 * Writes a site page reference as expression text. It passes the owning site's uuid and name, the
 * literal segment "pages", and the page's uuid and url stub to the shared display-text helper
 * under the site reference domain.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.SitePageReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class LiteralSitePageReferenceConverter extends ExpressionWriter {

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

    SitePageReference sitePageReference = (SitePageReference) value;
    // Null input yields null. The "pages" segment matches the one used for portal pages; only the
    // domain and source getters differ.
    return sitePageReference == null ? null : LiteralObjectReferenceConverterUtils.getDisplayText(Domain.SITE_REFERENCE,
        sitePageReference.getSiteUuid(),
        sitePageReference.getSiteName(),
        "pages",
        sitePageReference.getUuid(),
        sitePageReference.getUrlStub());
  }
}
