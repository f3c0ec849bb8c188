/*
 * Returns the system rule metadata dictionary as an expression value; the arguments, path and
 * context are not read.
 */
package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

public final class GetSystemRuleMetadataMap extends Function {
  private static final long serialVersionUID = 121391713664054146L;
  public static final String FN_NAME = "getSystemRuleMetadataMap_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // No state is kept here; each call asks SystemRuleMetadata for the dictionary and wraps it as
    // a DICTIONARY value.
    return Type.DICTIONARY.valueOf(SystemRuleMetadata.getSystemRuleMetadataDictionary());
  }
}
