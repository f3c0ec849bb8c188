/*
 * Writes a control panel reference as literal object reference text, built from its uuid and name
 * by the shared helper, and returns null rather than text for a null value.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.ControlPanelReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class LiteralControlPanelReferenceConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
                        Map<Type, ExpressionWriter> customConverters, AppianScriptContext context, Type forcedCastType) {
    // A non-null value must be a ControlPanelReference; for uuid u and name n, the result has the
    // form '<domain>!{u}<escaped n>'.
    ControlPanelReference controlPanelReference = (ControlPanelReference) value;

    return controlPanelReference == null
            ? null
            : LiteralObjectReferenceConverterUtils.getDisplayText(Domain.CONTROL_PANEL_REFERENCE,
              controlPanelReference.getUuid(), controlPanelReference.getName());
  }
}
