/*
 * Looks up the object property named by the single "property" argument and returns its description
 * as a dictionary, built by ObjectPropertyName.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ObjectPropertyInfo extends Function implements Constants {

  private static final long serialVersionUID = 1L;

  public ObjectPropertyInfo() {
    super();
  }

  /**
   * Declares the one parameter name, so the property argument arrives as value[0].
   */
  private static final String []KEYWORDS = {
    "property"
  };
  
  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }
  
  @Override
  public boolean supportsKeywords() {
    return true;
  }
  
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    nullCheck(value, 1);
    
    // The argument is cast to a string before the lookup, so a non-string value is converted
    // rather than rejected here.
    String propertyName = Type.STRING.castStorage(value[0], context);
    
    ObjectPropertyName opn = ObjectPropertyName.getPropertyNameByExpressionName(propertyName);
    
    return Type.DICTIONARY.valueOf(opn.toDictionary());
    }

}
