/*
 * Returns the system rule metadata dictionary wrapped as a DICTIONARY value.
 */
package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import com.torneno.core.expr.exceptions.ScriptException;

public final class GetSystemRuleMetadataMap extends Function {

  private static final long serialVersionUID = 121391713664054146L;

  public static final String FN_NAME = "getSystemRuleMetadataMap_appian_internal";
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // No argument check is made, so any arguments passed are ignored and the same dictionary is
    // returned.
    return Type.DICTIONARY.valueOf(SystemRuleMetadata.getSystemRuleMetadataDictionary());
  }

}
