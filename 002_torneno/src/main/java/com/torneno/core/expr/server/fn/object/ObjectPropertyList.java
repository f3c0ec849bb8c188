/*
 * Lists the parameter names of every object property that at least one of the given types
 * supports. It tests each ObjectPropertyName against the "type" argument and returns the matching
 * names sorted.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectPropertyList extends Function implements Constants {

  private static final long serialVersionUID = 1L;

  public ObjectPropertyList() {
    super();
  }

  private static final String []KEYWORDS = {
    "type"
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
    
    // The single "type" argument is cast to a list of types, so each property is tested against
    // all of them together.
    Type[] types = Type.LIST_OF_TYPE.castStorage(value[0], context);
    
    ObjectPropertyName[] opns = ObjectPropertyName.values();
    
    List<String> properties = new ArrayList<String>();

    // A property is kept when any type supports it, so the result is a union across the types, not
    // an intersection.
    for (ObjectPropertyName opn : opns) {
      if (opn.isSupportedByAnyType(types)) {
        properties.add(opn.getParameterName());
      }
    }
    
    // The names are sorted with String's natural order, which is case-sensitive: uppercase letters
    // come before lowercase. This gives a stable order no matter how the enum is declared.
    Collections.sort(properties);
    
    return Type.LIST_OF_STRING.valueOf(properties.toArray(new String[properties.size()]));
  }

}
