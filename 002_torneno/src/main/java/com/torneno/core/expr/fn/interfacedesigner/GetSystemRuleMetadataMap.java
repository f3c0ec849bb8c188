/*
 * Expression function that returns the dictionary from
 * SystemRuleMetadata.getSystemRuleMetadataDictionary() wrapped as a dictionary value. It performs
 * no argument check, so any arguments passed are ignored.
 */
package com.torneno.core.expr.fn.interfacedesigner;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import com.torneno.core.expr.exceptions.ScriptException;

public final class GetSystemRuleMetadataMap extends Function {
  public static final String FN_NAME = "getSystemRuleMetadataMap_appian_internal";
  private static final long serialVersionUID = 121391713664054146L;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    return Type.DICTIONARY.valueOf(SystemRuleMetadata.getSystemRuleMetadataDictionary());
  }

}
